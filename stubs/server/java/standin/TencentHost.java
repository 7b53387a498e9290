package standin;

import java.io.IOException;

/**
 * Stand-in for the Tencent weibo service (tencent.example), which can't be had: WeiboHost's
 * service, where the app takes the implicit token (response_type=token, the token and openid in the
 * redirect's fragment) and every call must also carry the openid of its token.
 */
public class TencentHost extends WeiboHost {
	public TencentHost() throws IOException {
		super("tencent.example", true);
	}
}
