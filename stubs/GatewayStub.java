/*
 * Stand-in for the payment gateway (a billing service, not rebuilt here): an HTTPS server on
 * loopback that knows one merchant and takes submit.order.sdk requests at /api/order.do. It checks
 * the merchant and the MD5 signature, refuses an out_trade_no it has taken before, and otherwise
 * creates an order. It answers unpaid: no payment is ever made.
 */
package stubs;

import com.dravivio.jishoubao.ZGTool;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class GatewayStub {
    //每个请求的 sourceData，建单时加上 order_no
    public final List<JSONObject> orders = new CopyOnWriteArrayList<>();
    private final Set<String> taken = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;

    public GatewayStub(final String merchantNo, final String md5Key) throws Exception {
        //构建时 keytool 生成的自签名证书，测试把同一文件当作 trustStore
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/order.do", exchange -> {
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "utf-8"));
                String signData = (String) request.remove("signData");
                JSONObject source = new JSONObject(request.getString("sourceData"));
                orders.add(source);
                JSONObject answer = new JSONObject().put("responseCode", "0000").put("responseMsg", "OK");
                JSONObject data = new JSONObject();
                if (!merchantNo.equals(request.getString("merchantNo"))) {
                    answer.put("responseCode", "1001").put("responseMsg", "unknown merchantNo");
                } else if (!ZGTool.getSiginData(request, md5Key).equals(signData)) {
                    answer.put("responseCode", "1002").put("responseMsg", "signData does not match");
                } else if (!taken.add(source.getString("out_trade_no"))) {
                    data.put("result_code", "1").put("err_code", "ORDER_EXISTS").put("err_code_des", "out_trade_no already taken");
                } else {
                    source.put("order_no", ZGTool.getMyUUID());
                    data.put("result_code", "0").put("out_trade_no", source.get("out_trade_no"))
                            .put("nonce_str", source.get("nonce_str")).put("order_no", source.get("order_no"));
                }
                byte[] body = URLEncoder.encode(answer.put("sourceData", data.toString()).toString(), "utf-8").getBytes("utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/api/order.do";
    }

    public void stop() {
        server.stop(0);
    }
}
