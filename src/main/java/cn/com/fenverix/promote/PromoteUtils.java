package cn.com.fenverix.promote;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoteUtils {
	private static final int BUF_SIZE = 8 * 1024;
	// The list's address; the "promote.url" system property points it at another server.
	private static final String URL = System.getProperty("promote.url",
			"https://promote.example/promote.txt");

	private static ArrayList<String[]> promoteList = null;

	/**
	 * 推广列表数据，每项格式为String[title, content, url]，不包含标题与appName相同的项
	 * 
	 * @return 如果失败则返回null
	 */
	public static synchronized ArrayList<String[]> getList(String appName) {
		// A non-empty cached list is returned without a network call; an empty or null cache
		// always triggers a new fetch.
		if (promoteList != null && !promoteList.isEmpty())
			return promoteList;

		String response = getUrlResponse(URL);
		if (response != null) {
			try {
				JSONArray array = new JSONArray(response);
				final ArrayList<String[]> temp = new ArrayList<String[]>();
				final int length = array.length();

				for (int i = 0; i != length; ++i) {
					JSONObject obj = array.getJSONObject(i);
					String[] item = new String[] { obj.getString("title"),
							obj.getString("content"), obj.getString("url") };
					// An item whose title equals appName is left out, so an app is never listed in
					// its own screen.
					if (!appName.equals(item[0]))
						temp.add(item);
				}

				// The cache is only set after every entry parses; one missing key throws
				// JSONException, returns null and keeps the previous cache.
				promoteList = temp;
				return promoteList;
			} catch (JSONException e) {
			}
		}

		return null;
	}

	/**
	 * 获取URL请求的返回结果
	 * 
	 * @param url
	 *          待访问的URL
	 * @return 失败则返回null
	 */
	private static final String getUrlResponse(String url) {
		try {
			HttpGet get = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			return convertStreamToString(entity.getContent());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 从InputStream中分析出String结果
	 * 
	 * @param is
	 *          输入流
	 * @return 转换结果，分析失败则返回成功分析的部分
	 */
	private static final String convertStreamToString(InputStream is) {
		// readLine strips line endings and the loop appends a newline to each line, so the result
		// always ends with a newline when it is not empty.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				BUF_SIZE);
		StringBuilder sb = new StringBuilder();
		try {
			String line;

			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
		} finally {
			closeStream(reader);
		}
		return sb.toString();
	}

	/**
	 * 关闭流
	 * 
	 * @param stream
	 *          待关闭的流
	 */
	private static final void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
