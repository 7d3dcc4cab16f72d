/*
 * Posts a JSON text body and decodes the reply into a string for the listener.
 */
package cn.dorlera.sdk_core.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;

/**
 * 以json为请求体，以字符串返回应答的请求
 */
public class PayRequest extends ListenedRequest<String> {

    private final String jsonBody;

    public PayRequest(int method, String url, String jsonBody, VolleyListener<String> listener) {
        super(method, url, listener);
        this.jsonBody = jsonBody;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends nothing. Otherwise the text is encoded as UTF-8, matching the declared
        // content type.
        return jsonBody == null ? null : jsonBody.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Uses the charset named in the reply's Content-Type, or UTF-8 when none is given; for
        // example, charset=GBK decodes as GBK. The null cache entry means nothing is cached.
        String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
        return Response.success(new String(response.data, Charset.forName(charset)), null);
    }
}
