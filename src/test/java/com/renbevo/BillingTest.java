/*
 * Tests BillingPlugin against a stub BillingClient. Each case launches the game, stocks the store
 * with product JSON and held purchases, calls the plugin as Unity would, and compares the strings
 * collected in UnityPlayer.sentMessages, each of the form object.method(argument). Held purchases
 * are signed with an RSA key pair made once for the class, and its public half is passed to init.
 * The plugin therefore accepts purchases signed by sign and refuses forged, empty or non-Base64
 * signatures.
 */
package com.renbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.renbevo.plugins.billing.BillingPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The store (stubs' BillingClient) and BillingManager are process-wide: each case uses its own skus and tokens. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The pair is generated once, when the class loads, and shared by every case.
     */
    private static final KeyPair KEYS = rsaKeys();
    /**
     * Base64 of the X.509 encoding, which is the form Security.verifyPurchase decodes back into an
     * RSA key.
     */
    private static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    /**
     * This is UnityPlayer's static list, so it keeps collecting across cases; launch and the tests
     * clear it to see only their own messages.
     */
    private final List<String> sent = UnityPlayer.sentMessages;
    private BillingPlugin billing;

    @Test
    public void reportsSupportInventoryAndUnownedProductsUntilDestroyed() throws Exception {
        ActivityController<UnityPlayerActivity> game = launch();
        BillingClient.addProduct(product("coins", "inapp"));
        BillingClient.addProduct(product("vip", "subs"));
        billing.init(PUBLIC_KEY, "Shop");
        billing.queryInventory(new String[] {"coins"}, new String[] {"vip"});
        billing.purchaseProduct("Shop", "coins");
        billing.subscribe("Shop", "vip");
        // No purchase holds "tok-unknown", so both consume and acknowledge report errorCode 8 with
        // an empty message.
        billing.consumeProduct("Shop", "tok-unknown");
        billing.acknowledgeProduct("Shop", "tok-unknown");
        assertEquals(List.of("Shop.BillingSupported()",
                "Shop.QueryInventorySucceeded([" + listed("coins", "inapp") + "])",
                "Shop.QueryInventorySucceeded([" + listed("vip", "subs") + "])",
                "Shop.PurchaseFailed({\"errorCode\":1})",
                "Shop.PurchaseFailed({\"errorCode\":1})",
                "Shop.ConsumePurchaseFailed({\"errorCode\":8,\"message\":\"\"})",
                "Shop.AcknowledgePurchaseFailed({\"errorCode\":8,\"message\":\"\"})"), sent);

        // Destroy goes through pause and stop first. Afterwards a purchase reports errorCode -1,
        // and a consume sends nothing, so the expected list has one message.
        game.pause().stop().destroy();
        sent.clear();
        billing.purchaseProduct("Shop", "coins");
        billing.consumeProduct("Shop", "tok-unknown");
        assertEquals(List.of("Shop.PurchaseFailed({\"errorCode\":-1})"), sent);
    }

    @Test
    public void signedPurchaseSucceedsThroughFlowHistoryAndResume() throws Exception {
        ActivityController<UnityPlayerActivity> game = launch();
        BillingClient.addProduct(product("gem", "inapp"));
        // The purchase is held before init and the purchase flow, so the store has it to return
        // when purchaseProduct runs.
        hold("tok-flow", "gem", null);
        billing.init(PUBLIC_KEY, "Shop");
        billing.queryInventory(new String[] {"gem"}, new String[0]);

        sent.clear();
        billing.purchaseProduct("Shop", "gem");
        assertEquals(1, sent.size());
        // Strips the "Shop.PurchaseSucceeded(" prefix and the trailing ')' to leave a JSON array,
        // then reads its first purchase.
        JSONObject bought = new JSONArray(sent.get(0).substring("Shop.PurchaseSucceeded(".length(), sent.get(0).length() - 1)).getJSONObject(0);
        assertEquals("gem", bought.getString("sku"));
        assertEquals("tok-flow", bought.getString("purchaseToken"));
        assertEquals("GPA.tok-flow", bought.getString("orderId"));
        // The held JSON has purchaseTime as the number 1700000000000; the plugin reports it as a
        // string.
        assertEquals("1700000000000", bought.get("purchaseTime"));
        assertEquals(sign(purchase("tok-flow", "gem")), bought.getString("signature"));
        sent.clear();
        billing.consumeProduct("Shop", "tok-flow");
        assertEquals(List.of("Shop.ConsumePurchaseSucceeded({\"responseCode\":0,\"purchaseToken\":\"tok-flow\"})"), sent);

        // A purchase held after the first was consumed must show up through queryHistory alone.
        hold("tok-history", "gem", null);
        sent.clear();
        billing.queryHistory();
        assertTrue(sent.toString(), succeededTokens().contains("tok-history"));
        sent.clear();
        billing.acknowledgeProduct("Shop", "tok-history");
        assertEquals(List.of("Shop.AcknowledgePurchaseSucceeded({\"responseCode\":0,\"purchaseToken\":\"tok-history\"})"), sent);

        hold("tok-resume", "gem", null);
        sent.clear();
        // No call is made to the plugin here; the pause and resume alone must report the newly
        // held purchase.
        game.pause().resume();
        assertTrue(sent.toString(), succeededTokens().contains("tok-resume"));
    }

    @Test
    public void purchaseWhoseSignatureFailsIsRefused() throws Exception {
        launch();
        // tok-forged carries a valid signature over another purchase's JSON, so it cannot match
        // its own bytes. The empty signature is refused before any key work in verifyPurchase. The
        // garbled one is not Base64.
        hold("tok-forged", "forged", sign(purchase("tok-other", "forged")));
        hold("tok-unsigned", "unsigned", "");
        hold("tok-garbled", "garbled", "not base64 at all!");
        for (String sku : new String[] {"forged", "unsigned", "garbled"}) {
            BillingClient.addProduct(product(sku, "inapp"));
        }
        billing.init(PUBLIC_KEY, "Shop");
        billing.queryInventory(new String[] {"forged", "unsigned", "garbled"}, new String[0]);
        for (String sku : new String[] {"forged", "unsigned", "garbled"}) {
            sent.clear();
            billing.purchaseProduct("Shop", sku);
            // The sku is the assertion message. Each refusal reports errorCode 100, followed by an
            // empty success list.
            assertEquals(sku, List.of("Shop.PurchaseFailed({\"errorCode\":100})", "Shop.PurchaseSucceeded([])"), sent);
        }
    }

    private ActivityController<UnityPlayerActivity> launch() throws Exception {
        GameTestSupport.startWorkManager();
        // A null intent launches without a link; the plugin singleton is fetched after launch, and
        // messages sent during launch are cleared.
        ActivityController<UnityPlayerActivity> game = GameTestSupport.launch(null);
        billing = BillingPlugin.instance();
        sent.clear();
        return game;
    }

    /** The store holds a purchase of sku, signed with the test's key unless a signature is given. */
    private static void hold(String token, String sku, String signature) throws Exception {
        String json = purchase(token, sku);
        BillingClient.holdPurchase(json, signature == null ? sign(json) : signature);
    }

    /**
     * Gathers purchaseToken from every PurchaseSucceeded message, so a token is found however many
     * such messages were sent.
     */
    private List<String> succeededTokens() throws Exception {
        List<String> tokens = new ArrayList<>();
        for (String message : sent) {
            if (message.startsWith("Shop.PurchaseSucceeded(")) {
                JSONArray list = new JSONArray(message.substring("Shop.PurchaseSucceeded(".length(), message.length() - 1));
                for (int i = 0; i < list.length(); i++) {
                    tokens.add(list.getJSONObject(i).getString("purchaseToken"));
                }
            }
        }
        return tokens;
    }

    private static String product(String sku, String type) {
        // price_amount_micros 990000 is 0.99 in EUR, matching the "0,99 EUR" price text.
        return "{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"title\":\"" + sku + " title\",\"price\":\"0,99 EUR\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"EUR\",\"description\":\"" + sku + " text\"}";
    }

    private static String listed(String sku, String type) {
        // The plugin's report form: sku instead of productId, and price_amount_micros as the
        // string "990000". The assertion compares whole strings, so key order matters too.
        return "{\"title\":\"" + sku + " title\",\"price\":\"0,99 EUR\",\"type\":\"" + type + "\",\"description\":\"" + sku
                + " text\",\"sku\":\"" + sku + "\",\"price_currency_code\":\"EUR\",\"price_amount_micros\":\"990000\"}";
    }

    private static String purchase(String token, String sku) {
        // The orderId is "GPA." plus the token, which the flow test checks; the purchase is
        // unacknowledged and has purchaseState 0.
        return "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"game.android.res\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}";
    }

    private static String sign(String data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        // This uses the same SHA1withRSA as Security. Security signs default-charset bytes, which
        // agree with these UTF-8 bytes for the ASCII JSON used here.
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static KeyPair rsaKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped so the static field initializer can call this
            // method.
            throw new IllegalStateException(e);
        }
    }
}
