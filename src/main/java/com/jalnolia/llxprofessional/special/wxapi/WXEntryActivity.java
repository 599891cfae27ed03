/*
 * Receives the WeChat SDK's callback after a login authorisation request and turns a granted
 * authorisation code into a broadcast of the user's profile. onCreate hands the launching intent
 * to the SDK, which calls onResp. On success, a background thread trades the code for an access
 * token and openid, then fetches the user's info and reports the outcome by broadcast. Cancel and
 * refusal show a toast and close the activity at once.
 */
package com.jalnolia.llxprofessional.special.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.config.AppConfig;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.ToastUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;//用于操作微信API的对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before super.onCreate and before any content is set.
        // moveTaskToBack(true) sends this activity's task behind others while the callback is
        // handled.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.moveTaskToBack(true);
        super.onCreate(savedInstanceState);

        //创建IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, AppConfig.getInstance().getWxAppId(), true);

        //将Intent交给api处理，结果回调到本Activity
        api.handleIntent(getIntent(), this);
    }

    /**
     * 微信向应用发起的请求，这里不做处理
     * @param req 微信向应用发起的请求
     */
    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * 处理微信返回的授权结果
     * @param resp 微信返回的结果
     */
    @Override
    public void onResp(BaseResp resp) {
        // Only codes 0, -2 and -4 are acted on; any other code leaves the activity open with no
        // broadcast and no finish.
        switch (resp.errCode) {
            case 0://授权成功
                // The load-dialog broadcast goes out before any network work starts. The cast
                // expects a login authorisation response whenever the code is 0.
                sendBroadcast(new Intent("com.jalnolia.llxprofessional.special.SHOW_LOAD_DIALOG"));
                SendAuth.Resp response = (SendAuth.Resp) resp;//获取授权许可
                fetchAccessToken(response.code);//获取访问令牌
                break;

            case -2://用户取消授权
                ToastUtils.showToast(this, BaseApplication.appResources.getString(R.string.user_cancel_accredit));
                finish();
                break;

            case -4://用户拒绝授权
                ToastUtils.showToast(this, BaseApplication.appResources.getString(R.string.user_refuse_accredit));
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * 获取访问令牌
     * @param code 授权许可
     */
    private void fetchAccessToken(String code) {
        // The anonymous Runnable below captures the code through this final local.
        final String c = code;

        //获取访问令牌
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both requests run on a new thread because Android rejects network calls on the
                // main thread. This first request sends the configured app id and secret with the
                // one-time code.
                String URL = AppConfig.getInstance().getWxApiUrl() + "sns/oauth2/access_token?appid=" + AppConfig.getInstance().getWxAppId() +
                        "&secret=" + AppConfig.getInstance().getWxAppSecret() +
                        "&code=" + c + "&grant_type=authorization_code";

                try {
                    URL url = new URL(URL);
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.connect();

                    // Any status other than 200 on the token request ends in the FAIL_BY_ACCESS
                    // broadcast.
                    if (conn.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder builder = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }

                        // The lines are joined without separators, which is harmless for JSON. A
                        // body lacking access_token or openid makes getString throw, and that
                        // lands in the catch below.
                        JSONObject json = new JSONObject(builder.toString().trim());
                        String accessToken = json.getString("access_token");
                        String openId = json.getString("openid");
                        String httpsUrl = AppConfig.getInstance().getWxApiUrl() + "sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
                        url = new URL(httpsUrl);
                        HttpsURLConnection infoConn = (HttpsURLConnection) url.openConnection();
                        infoConn.connect();

                        // Only a non-200 status on this second request is reported as
                        // FAIL_BY_INFO, which keeps it distinct from token failures.
                        if (infoConn.getResponseCode() == 200) {
                            reader = new BufferedReader(new InputStreamReader(infoConn.getInputStream()));
                            builder = new StringBuilder();
                            line = null;

                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                            json = new JSONObject(builder.toString().trim());
                            String nickname = json.getString("nickname");
                            String sex = json.getString("sex");
                            String city = json.getString("city");
                            String headimgurl = json.getString("headimgurl");
                            String id = json.getString("openid");

                            // Receivers read the extras under the keys nickname, sex, city, photo
                            // and id; photo carries the headimgurl field.
                            sendBroadcast(new Intent("com.jalnolia.llxprofessional.special.THIRD_LOGIN_WX")
                                    .putExtra("nickname", nickname).putExtra("sex", sex).putExtra("city", city)
                                    .putExtra("photo", headimgurl).putExtra("id", id));
                        } else {
                            sendBroadcast(new Intent("com.jalnolia.llxprofessional.special.THIRD_LOGIN_WX_FAIL_BY_INFO"));
                        }

                        infoConn.disconnect();
                    } else {
                        sendBroadcast(new Intent("com.jalnolia.llxprofessional.special.THIRD_LOGIN_WX_FAIL_BY_ACCESS"));
                    }

                    conn.disconnect();
                    // The activity finishes on every outcome of the thread, both here and in the
                    // catch.
                    finish();
                } catch (Exception e) {
                        // Any exception is reported as FAIL_BY_ACCESS, even when it came from the
                        // info request. This covers an I/O error, a non-JSON body or a missing
                        // field.
                        e.printStackTrace();
                        sendBroadcast(new Intent("com.jalnolia.llxprofessional.special.THIRD_LOGIN_WX_FAIL_BY_ACCESS"));
                        finish();
                }
            }
        }).start();
    }
}
