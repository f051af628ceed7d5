package com.welrotia.hybridshop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import appserver.AppServer;

import com.welrotia.hybridshop.decoview.MainActivity;
import com.welrotia.hybridshop.decoview.ShopTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilsTest extends ShopTestSupport {

    private Map<String, String> awaitPost(String path) throws Exception {
        // idleUntil fails the test after 15 seconds if no POST to path arrives.
        idleUntil(() -> server.last(path) != null);
        return server.last(path);
    }

    @Test
    public void initServerKeepsTheConfigOnlyWhenItDecrypts() throws Exception {
        ServerUtils.initServer(context);
        idleUntil(() -> MainActivity.serverInfo != null);
        assertEquals("#333333", MainActivity.serverInfo.getString("hs_color_menu_text"));
        // The /hsinit post carries the same UUID that getDeviceUuid returns.
        assertEquals(ServerUtils.getDeviceUuid(context), server.last("/hsinit").get("uuid"));

        // A server that encrypts for another app
        server.stop();
        // It binds the same port, which is free only because the shared server was stopped first.
        AppServer other = AppServer.start(AppServer.PORT, "OtherShop", Paths.get("stubs", "server"));
        try {
            // serverInfo is set non-null first, so waiting for null proves that a config which
            // fails to decrypt clears it.
            MainActivity.serverInfo = new JSONObject();
            ServerUtils.initServer(context);
            idleUntil(() -> MainActivity.serverInfo == null);
        } finally {
            other.stop();
            // The shared static server must be restarted, because startServer only starts one when
            // server is null.
            server = AppServer.start(AppServer.PORT, AppServer.APP_ID, Paths.get("stubs", "server"));
        }
    }

    @Test
    public void registerDeviceSendsTheDeviceAndKeepsThePushKey() throws Exception {
        ServerUtils.registerDevice(context, "reg-1");
        Map<String, String> sent = awaitPost("/register");
        assertEquals("reg-1", sent.get("regId"));
        assertEquals("android", sent.get("deviceType"));
        assertEquals("0", sent.get("pn"));
        assertEquals(Build.MODEL, sent.get("model"));
        assertEquals(ServerUtils.getDeviceUuid(context), sent.get("uuid"));
        // The push key is stored in the PUSH_STATUS preferences only after the server answers, so
        // the test waits for it.
        idleUntil(() -> "reg-1".equals(context.getSharedPreferences("PUSH_STATUS", 0).getString("push_key", null)));
    }

    @Test
    public void eachLogReachesTheServerWithItsFields() throws Exception {
        MainActivity.product = "P-7";
        MainActivity.category = "living";
        ServerUtils.unregisterDevice(context, "reg-1");
        ServerUtils.registerUser(context, "kim", "secret");
        ServerUtils.logPayment(context, "order-1", "12000", "2", "Y", "N");
        ServerUtils.logBasket(context, "order-2", "5000", "1", "N", "Y", "add");
        ServerUtils.logVisit(context, "Y", "N");
        ServerUtils.sendAnalytics(context, "http://127.0.0.1:18080/collect?screen=home");

        // last(path) looks up each path separately, so the order in which the background posts
        // arrive does not matter.
        assertEquals("reg-1", awaitPost("/unregister").get("regId"));
        assertEquals("secret", awaitPost("/regUser").get("userpass"));
        Map<String, String> payment = awaitPost("/payment");
        assertEquals("order-1", payment.get("user"));
        assertEquals("12000", payment.get("price"));
        assertEquals("P-7", payment.get("product"));
        assertEquals("living", payment.get("category"));
        assertEquals("Y", payment.get("is_push"));
        assertEquals("add", awaitPost("/basket").get("basket_type"));
        assertEquals("N", awaitPost("/visit").get("is_basketpush"));
        awaitPost("/collect");

        // Cleared so that the next awaitPost cannot return the earlier registerUser post to the
        // same path.
        server.requests.clear();
        ServerUtils.registerUserWithoutPassword(context, "lee");
        Map<String, String> user = awaitPost("/regUser");
        assertEquals("lee", user.get("userid"));
        assertEquals("", user.get("userpass"));
    }

    @Test
    public void postFormFollowsAnSslFormAndFailsOnBadAnswers() throws Exception {
        String body = ServerUtils.postForm("http://127.0.0.1:18080/sslform.html", "order=1");
        // The whole answer, and nothing after it
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs", "server", "files", "sslform.html"))), body);
        assertEquals("1", server.last("/sslform.html").get("order"));
        // Posting the form leads to a second POST, to /ssl, whose field is checked here.
        assertEquals("c2hvcC1vcmRlci0x", server.last("/ssl").get("sslEncodedString"));

        try {
            // A malformed URL must throw IllegalArgumentException, and a 404 answer must throw
            // IOException.
            ServerUtils.postForm("not a url", "x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            ServerUtils.postForm("http://127.0.0.1:18080/missing.html", "x");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void encryptAndDecryptRoundTrip() {
        String secret = ServerUtils.encrypt("hs#hybridshop", "[{\"a\":\"가나다\"}]");
        assertEquals("[{\"a\":\"가나다\"}]", ServerUtils.decrypt("hs#hybridshop", secret));
        // An empty key, empty text or wrong key each give an empty string rather than an
        // exception.
        assertEquals("", ServerUtils.decrypt("", secret));
        assertEquals("", ServerUtils.decrypt("hs#hybridshop", ""));
        assertEquals("", ServerUtils.decrypt("hs#othershop", secret));
    }

    @Test
    public void theDeviceUuidIsKept() {
        String uuid = ServerUtils.getDeviceUuid(context);
        // The UUID is kept in the HS_UUID preferences, so a second call returns the same value.
        assertEquals(uuid, context.getSharedPreferences("HS_UUID", 0).getString("uuid", null));
        assertEquals(uuid, ServerUtils.getDeviceUuid(context));
    }
}
