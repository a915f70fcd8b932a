package com.ibm.uclab.csrepl;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.net.ServerSocket;

import org.junit.rules.TemporaryFolder;

/**
 * A temporary folder, a server over its "data" folder on a free port, and a
 * started client of that server.
 */
public class ServerRule extends TemporaryFolder {
    /** <code>http://localhost:PORT</code> */
    public String url;
    public CodestationClient client;
    private CsreplServer server;

    @Override
    protected void before() throws Throwable {
        super.before();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        url = "http://localhost:" + port;
        server = CsreplServer.start(port, newFolder("data"));
        client = new CodestationClient(url,
            new HttpClientWrapper(new HttpClientBuilder2().buildClientPackage()));
        client.start();
    }

    @Override
    protected void after() {
        client.stop();
        server.stop();
        super.after();
    }
}
