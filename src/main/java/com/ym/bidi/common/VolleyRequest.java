/*
 * A Volley request that sends form parameters to the configured server address plus a relative
 * action path, and turns the UTF-8 response body into a JSONObject. Parsing happens in
 * parseNetworkResponse on Volley's worker thread. The parsed object is handed to deliverResponse,
 * which Volley calls on the main thread, and from there to the success listener. Network failures
 * and bodies that are not valid JSON both go to the error listener.
 */
package com.ym.bidi.common;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向服务器提交表单参数，返回JSON对象
 */
public class VolleyRequest extends Request<JSONObject> {

	private Map<String, String> params;
	private Listener<JSONObject> listener;

	public VolleyRequest(int method, String action, Map<String, String> params,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// The base address is read from the manifest each time a request is built, so
		// MainApplication must already exist. The action is appended directly, with no separator
		// added.
		super(method, MainApplication.getServerAddress(MainApplication.getInstance()) + action,
				errorListener);
		this.params = params;
		this.listener = listener;
		// 缓存键只含URL，不含参数
		setShouldCache(false);
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, "UTF-8");
			return Response.success(new JSONObject(json),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Charset and JSON failures both become a ParseError, so the error listener sees a
			// malformed body in the same way as any other failed request.
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
