package standin.backend;

/**
 * Starts the backend stand-in alone: HTTPS API, TCP push and object store on this machine.
 * Arguments: [httpsPort tcpPort ossPort] (0 = any free port; defaults 8443 18021 8090).
 */
public class Main {
    public static void main(String[] args) throws Exception {
        StandIn s = new StandIn();
        s.start(port(args, 0, 8443), port(args, 1, 18021), port(args, 2, 8090));
        System.out.println("backend stand-in: https://localhost:" + s.httpsPort + "/api/<name>");
        System.out.println("push (TCP): 127.0.0.1:" + s.tcpPort);
        System.out.println("object store: http://127.0.0.1:" + s.ossPort + "/<bucket>/<key>, https://<bucket>.localhost:" + s.ossHttpsPort + "/<key>");
        System.out.println("app settings: -Dsutang.api.host=https://localhost:" + s.httpsPort + " -Dsutang.tcp.host=127.0.0.1"
                + " -Dsutang.tcp.port=" + s.tcpPort + " -Dsutang.oss.endpoint=http://127.0.0.1:" + s.ossPort
                + " -Dsutang.oss.host=localhost:" + s.ossHttpsPort);
    }

    private static int port(String[] args, int i, int dflt) {
        return args.length > i ? Integer.parseInt(args[i]) : dflt;
    }
}
