/*
 * Requests the notes service with no parameters and turns each note element of the response, at
 * any depth, into a Note in document order.
 */
package com.ixvatro.efa.http.notes;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.http.EfaXml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/** EFA notes: the current disruption notes. */
public class NotesRequest extends HttpRequest {

    /**
     * Base URL and XML encoding come from the profile active when the request is created.
     */
    private final AppConfig.EfaConfig cfg = EfaXml.activeConfig();
    private final ArrayList<Note> notes = new ArrayList<>();

    public NotesRequest(IHttpListener listener) {
        super(listener);
        url = EfaXml.efaUrl(cfg, "notes");
    }

    @Override
    protected void parse(InputStream in) throws Exception {
        XmlPullParser p = EfaXml.parser(in, cfg.XMLEncoding);
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG && p.getName().equals("note")) {
                notes.add(EfaXml.readNote(p));
            }
        }
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }
}
