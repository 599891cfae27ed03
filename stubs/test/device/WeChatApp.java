package device;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.jalnolia.config.AppConfig;
import com.jalnolia.llxprofessional.special.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import backend.BackendServer;

import org.robolectric.Robolectric;

/**
 * Stand-in for the WeChat app on the phone, a host program these machines lack: it answers the
 * app's sign-in request as WeChat does, by starting the app's WXEntryActivity with the SDK's own
 * SendAuth.Resp in the intent, marked and check-summed as WeChat marks its messages.
 */
public final class WeChatApp {

	private WeChatApp() {
	}

	/** The user agrees in WeChat: the answer carries a code from WeChat's sign-in service. */
	public static WXEntryActivity authorize(BackendServer signInService, String userName) throws Exception {
		return answer(0, signInService.issueWeChatCode(userName));
	}

	/** Answers with the error code (0 ok, -2 cancelled, -4 refused) and the code. */
	public static WXEntryActivity answer(int errCode, String code) {
		SendAuth.Resp response = new SendAuth.Resp();
		response.errCode = errCode;
		response.code = code;
		response.state = "login";
		Bundle extras = new Bundle();
		response.toBundle(extras);
		String content = "weixin://sendresp?appid=" + AppConfig.getInstance().getWxAppId();
		int sdkVersion = Build.VERSION.SDK_INT;
		String appPackage = "com.tencent.mm";
		Intent intent = new Intent().putExtras(extras)
				.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
				.putExtra(ConstantsAPI.CONTENT, content).putExtra(ConstantsAPI.SDK_VERSION, sdkVersion)
				.putExtra(ConstantsAPI.APP_PACKAGE, appPackage)
				.putExtra(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, appPackage))
				.putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_SENDAUTH);
		return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
	}
}
