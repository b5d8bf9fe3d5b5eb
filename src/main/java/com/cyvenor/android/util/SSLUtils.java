package com.cyvenor.android.util;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Lets HTTPS connections accept any certificate and host name, for a helpdesk whose SSL errors
 * the user chose to ignore, and puts the previous defaults back.
 */
public class SSLUtils
{
	private static SSLSocketFactory sDefaultFactory;
	private static HostnameVerifier sDefaultVerifier;

	public static synchronized void installAllTrustManager()
	{
		if (sDefaultFactory != null)
		{
			return;
		}

		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager()
		{
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType)
			{
			}
		} };

		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trustAll, new SecureRandom());
			sDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
			sDefaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
			{
				public boolean verify(String hostname, SSLSession session)
				{
					return true;
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static synchronized void uninstallAllTrustManager()
	{
		if (sDefaultFactory == null)
		{
			return;
		}

		HttpsURLConnection.setDefaultSSLSocketFactory(sDefaultFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(sDefaultVerifier);
		sDefaultFactory = null;
		sDefaultVerifier = null;
	}
}
