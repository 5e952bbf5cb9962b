package com.p2p.pppp_api;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.p2p.standin.CameraStandIn;
import com.p2p.standin.LanSearchResponder;

@RunWith(RobolectricTestRunner.class)
public class SearchDIDTest {
    private CameraStandIn server;
    private LanSearchResponder responder;

    @After
    public void tearDown() {
        System.setProperty(SearchDID.HOST_PROPERTY, "127.0.0.1");
        System.clearProperty(SearchDID.PORT_PROPERTY);
        if (responder != null) responder.close();
        if (server != null) server.stop();
    }

    @Test
    public void lanSearchFindsEachCameraOnceWithItsModel() throws Exception {
        server = CameraStandIn.start(0);
        responder = LanSearchResponder.start(0,
                server.addCamera("ABCD-123456-EFGHI", "123456", "GMAPP3"),
                server.addCamera("WXYZ-654321-ABCDE", "123456", "RVDP1"));
        System.setProperty(SearchDID.HOST_PROPERTY, "127.0.0.1");
        System.setProperty(SearchDID.PORT_PROPERTY, String.valueOf(responder.getPort()));
        AtomicReference<LinkedList<SearchLAN_Result>> found = new AtomicReference<>();

        // both the plain (WAI1) and the xored (WAI9) answers arrive; each DID is kept once
        SearchDID.geInstance().searchLAN(2, 0, found::set);

        LinkedList<SearchLAN_Result> results = found.get();
        assertEquals(2, results.size());
        assertEquals("ABCD-123456-EFGHI", results.get(0).getDevId());
        assertEquals("GMAPP3", results.get(0).getModelName());
        assertEquals("127.0.0.1", results.get(0).getIPAddr());
        assertEquals("WXYZ-654321-ABCDE", results.get(1).getDevId());
    }
}
