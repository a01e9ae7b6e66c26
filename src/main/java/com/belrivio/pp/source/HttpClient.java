/*
 * Fetches a URL's body as a string, optionally through an HTTP proxy given as "host" or
 * "host:port". For HTTP connections it follows 301, 302, 303, 307 and 308 responses itself,
 * resolving the Location header against the current URL, then reads the final response line by
 * line. Opening each new connection disconnects the previous one, and the last connection is
 * disconnected on success or failure.
 */
package com.belrivio.pp.source;

import com.belrivio.pp.util.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

/**
 * Wrapper class to fetch webpages
 *
 */

public class HttpClient {
	/**
	 * Uses 8-second connect and read timeouts, no proxy, and joins lines with no separator.
	 */
	public static String fetch(String url, String encoding) throws IOException{
		return fetch(url, encoding, 8000, 8000, false, null);
	}

	/**
	 * With append false, line breaks are dropped, so "a\nb" comes back as "ab"; with true, lines
	 * are joined with "\n". A null encoding uses the platform default charset.
	 */
	public static String fetch(String url, String encoding, int connectTimeout, int readTimeout, boolean append, String proxyHost) throws IOException{
		BufferedReader reader=null;
		URLConnection connection=null;
		Proxy proxy=null;

		try{
			if (proxyHost!=null){
				if (proxyHost.length()>0){
					String host=proxyHost;
					// "proxy:3128" uses port 3128, while "proxy" or "proxy:abc" falls back to
					// 8080; an empty string means no proxy.
					int port=8080;
					int tmp=proxyHost.indexOf(':');
					if (tmp>=0){
						host=proxyHost.substring(0,tmp);
						try{ port=Integer.parseInt(proxyHost.substring(tmp+1)); } catch(Exception ex){}
					}
					proxy=new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
				}
			}

			String currentUrl=url;
			int count=0;

			// Redirects are followed manually so they can cross protocols
			while (true){
				URL currentUrl2=new URL(currentUrl);
				IoUtils.disconnectQuietly(connection);
				if (proxy==null)
					connection=currentUrl2.openConnection();
				else
					connection=currentUrl2.openConnection(proxy);

				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);

				// Non-HTTP connections skip redirect handling and are read as they are.
				if (connection instanceof HttpURLConnection){
					((HttpURLConnection)connection).setInstanceFollowRedirects(false);
					connection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0");

					switch (((HttpURLConnection)connection).getResponseCode()) {
						case HttpURLConnection.HTTP_MOVED_PERM:
						case HttpURLConnection.HTTP_MOVED_TEMP:
						case HttpURLConnection.HTTP_SEE_OTHER:
						case 307:
						case 308:
							// The eleventh redirect in a chain throws.
							count++;
							if (count>10)
								throw new IOException("Too many URL redirects: "+count);

							currentUrl=new URL(new URL(currentUrl), connection.getHeaderField("Location")).toExternalForm();
							continue;
					}
				}

				break;
			}

			// Any status other than the listed redirects ends the loop here. For error statuses,
			// HttpURLConnection.getInputStream throws an IOException.
			if (encoding==null)
				reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
			else
				reader=new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName(encoding)));
			StringBuilder content=new StringBuilder();
			String line;
			while ((line=reader.readLine())!=null){
				if (append && content.length()>0)
					content.append("\n");
				content.append(line);
			}
			
			return content.toString();
		}
		finally{
			if (reader!=null)
				reader.close();
			IoUtils.disconnectQuietly(connection);
		}
	}
}
