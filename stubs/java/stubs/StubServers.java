// Stand-in launcher: runs the trip-planning (EfaServer) and community (CommunityServer) stand-ins.
package stubs;

/** Starts both stand-in servers (args: efa port, community port (0 = free), known community user ids...) and prints their base URLs. */
public final class StubServers {

    private StubServers() {
    }

    public static void main(String[] args) throws Exception {
        EfaServer efa = EfaServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        CommunityServer community = CommunityServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        for (int i = 2; i < args.length; i++) {
            community.addUser(args[i]);
        }
        System.out.println("EfaConfig.BaseUrl=" + efa.baseUrl());
        System.out.println("MobileCommunity_Disruptions_BaseUrl=" + community.baseUrl());
    }
}
