package com.ixvatro.efa.social;

import com.ixvatro.StandIns;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A disruption report posted to the community stand-in, as the report screen sends it. */
@RunWith(RobolectricTestRunner.class)
public class CreateReportTest extends StandIns {

    @BeforeClass
    public static void registerUser() {
        StandIns.community.addUser("u1");
    }

    @Before
    public void setUpApp() {
        StandIns.initApp();
    }

    private int post(String userId) throws Exception {
        List<Reference> refs = new ArrayList<Reference>();
        refs.add(new Reference("Stop", "{\"Name\":\"Union Junction\",\"ID\":\"1003\",\"Coords\":\"-9755777:6856268::\"}"));
        refs.add(new Reference("Line", "{\"Name\":\"Amber\",\"MOT\":1,\"ID\":\"ccg:AMB:A:H\",\"Towards\":\"Harbor Point\"}"));
        String url = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createReport/";
        final int[] code = {-1};
        HttpPostRequest.request(url, CreateReportMessage.createJson("CANCELED", refs, userId, true).toString().getBytes(),
                null, new IHttpListener() {
                    @Override
                    public void onResponseReceived(HttpRequest request) {
                        try {
                            code[0] = CreateReportMessage.parseResponse(request.getInputStream()).getErrorCode();
                        } catch (Exception e) {
                            code[0] = -2;
                        }
                    }

                    @Override
                    public void onContentUpdate(HttpRequest request) {
                    }

                    @Override
                    public void onAborted(HttpRequest request) {
                        code[0] = -3;
                    }
                });
        StandIns.await(() -> code[0] != -1);
        return code[0];
    }

    @Test
    public void aKnownUsersReportIsStoredAnUnknownUserGetsCode14() throws Exception {
        assertEquals(0, post("u1"));
        assertEquals(1, StandIns.community.reports().size());
        assertTrue(StandIns.community.reports().get(0).contains("Union Junction"));
        assertEquals(14, post("stranger"));
        assertEquals(1, StandIns.community.reports().size());
    }
}
