/*
 * Helpers for per-service user tokens. They build a time-stamped SHA-512 check code and read the
 * exp and nbf claims of a JWT with its signature cut off. They also load client credentials per
 * service from an XML resource into a lazily built static table, and store tokens through
 * AppSharedTokenPreference. The two time checks rely on getExpiration and getNotBefore, and return
 * false whenever the claim cannot be read.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.syriza.cmp.R;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.PrematureJwtException;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public class UserTokenHelper {
	/**
	 * One token_config entry of the XML resource, keyed in the table by ServiceName.
	 */
	public static class UserTokenConfig {
		public String ServiceName;
		public String ClientId;
		public String ClientSecret;
	}

	private static Hashtable<String, UserTokenConfig> sUserTokenConfig;

	/*
	* Builds a check code: the first 4 digits of the current time in seconds (8 digits),
	* the SHA-512 hex of the string plus that time, then the last 4 digits of the time.
	 */
	public static String getCheckCode(Context context, String original) {
		String result;

		try {
			long tmp = System.currentTimeMillis();
			tmp = tmp / 1000;	// to second
			// Keeps the last 8 decimal digits of the seconds. For example, 1700000123 s becomes
			// 123 and is formatted as "00000123", giving "0000" + 128 hex chars + "0123".
			tmp = tmp % 100000000;
			String strTime = String.format("%08d", tmp);

			String strHash = computeSha512Hash(original + strTime);
			result = strTime.substring(0,4) + strHash + strTime.substring(4);
		} catch(Exception ex) {
			// An empty string is the failure result.
			result = "";
		}
		return result;
	}

	public static String computeSha512Hash(String text) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
			byte[] dataBytes = messageDigest.digest(text.getBytes("UTF-8"));

			StringBuilder messageHex = new StringBuilder();
			for (byte dataByte : dataBytes) {
				// Formatting a Byte with %02x treats it as unsigned, so each of the 64 digest
				// bytes yields exactly two lowercase hex digits.
				messageHex.append(String.format("%02x", dataByte));
			}

			return messageHex.toString();
		} catch (Exception ex) {
			// Callers get null instead of an exception on any failure.
			return null;
		}
	}

	public static Date getExpiration(String userToken) {
		Date dtExp = null;
		if(!TextUtils.isEmpty(userToken)) {
			try {
				Claims claims;
				JwtParser reader = Jwts.parser();

				// Cutting after the last dot turns header.payload.signature into header.payload.,
				// which parseClaimsJwt accepts as unsigned, so the claims are read without
				// checking the signature. A token with no dot, or one already ending in a dot,
				// passes unchanged.
				int p = userToken.lastIndexOf('.');
				if(p > 0 && p < userToken.length() - 1) {
					userToken = userToken.substring(0, p + 1);
				}
				Jwt<Header, Claims> result = reader.parseClaimsJwt(userToken);
				claims = result.getBody();
				dtExp = claims.getExpiration();
			} catch (PrematureJwtException ex) {
				// JwtToken is not ready before NotBefore Time
				Claims claims = ex.getClaims();
				// Both of these exceptions carry the parsed claims, so an expired or not-yet-valid
				// token still yields its date.
				dtExp = claims.getExpiration();
			} catch (ExpiredJwtException ex) {
				// JwtToken is Expired
				Claims claims = ex.getClaims();
				dtExp = claims.getExpiration();
			} catch (Exception ex) {
				// Invalid user access token
				ex.getMessage();
				// Malformed tokens and any other parse failure give null.
				dtExp = null;
			}
		}
		return dtExp;
	}

	public static boolean isTokenRemainingTimeLessThan(String userToken, long millis) {
		boolean timeExp = false;
		Date dtExp = getExpiration(userToken);
		if(dtExp != null) {
			// True when exp falls before now + millis; for example, millis 60000 and a token
			// expiring in 30 s gives true.
			Date dtNow = new Date(System.currentTimeMillis() + millis);
			timeExp = dtExp.before(dtNow);
		}
		return timeExp;
	}

	public static Date getNotBefore(String userToken) {
		Date dtNB = null;
		if(!TextUtils.isEmpty(userToken)) {
			try {
				Claims claims;
				JwtParser reader = Jwts.parser();

				int p = userToken.lastIndexOf('.');
				if(p > 0 && p < userToken.length() - 1) {
					userToken = userToken.substring(0, p + 1);
				}
				Jwt<Header, Claims> result = reader.parseClaimsJwt(userToken);
				claims = result.getBody();
				dtNB = claims.getNotBefore();
			} catch (PrematureJwtException ex) {
				// JwtToken is not ready before NotBefore Time
				Claims claims = ex.getClaims();
				dtNB = claims.getNotBefore();
			} catch (ExpiredJwtException ex) {
				// JwtToken is Expired
				Claims claims = ex.getClaims();
				dtNB = claims.getNotBefore();
			} catch (Exception ex) {
				// Invalid user access token
				ex.getMessage();
				dtNB = null;
			}
		}
		return dtNB;
	}

	public static boolean isTokenElapsedTimeMoreThan(String userToken, long millis) {
		boolean timeExp = false;
		Date dtNB = getNotBefore(userToken);
		if(dtNB != null) {
			// True when nbf lies more than millis in the past; for example, millis 60000 and an
			// nbf two minutes ago gives true.
			Date dtNow = new Date(System.currentTimeMillis() - millis);
			timeExp = dtNB.before(dtNow);
		}
		return timeExp;
	}

	public static Hashtable<String, UserTokenConfig> getUserTokenConfig(Context context) {

		// Not synchronized. The table is assigned before parsing, so if parsing throws, the
		// partial or empty table stays cached and the XML is never read again.
		if(UserTokenHelper.sUserTokenConfig == null) {
			UserTokenHelper.sUserTokenConfig = new Hashtable<String, UserTokenConfig>();

			parseUserTokenConfig(context);
		}

		return UserTokenHelper.sUserTokenConfig;
	}

	private static void parseUserTokenConfig(Context context) {
		XmlResourceParser xpp = null;
		try {
			xpp = context.getResources().getXml(R.xml.user_token_config);
			int evtType = xpp.getEventType();
			String nodeName = null;
			UserTokenConfig currentConfig = null;
			while (evtType != XmlPullParser.END_DOCUMENT) {
				if (evtType == XmlPullParser.START_TAG) {	// is start tag
					// nodeName keeps the most recent start tag, so each TEXT event is assigned to
					// the element opened last.
					nodeName = xpp.getName();
					if("token_config".equalsIgnoreCase(nodeName)) {
						currentConfig = new UserTokenConfig();
					}
				}else if (evtType == XmlPullParser.END_TAG) {	// is end tag
					if("token_config".equalsIgnoreCase(xpp.getName())) {
						// Hashtable rejects a null key, so a token_config without service_name
						// throws here and the catch ends parsing, keeping the earlier entries. A
						// repeated service_name replaces the earlier entry.
						UserTokenHelper.sUserTokenConfig.put(currentConfig.ServiceName, currentConfig);
					}
				} else if (evtType == XmlPullParser.TEXT) {	// is text in marks
					if("service_name".equalsIgnoreCase(nodeName)) {
						currentConfig.ServiceName = xpp.getText();
					} else if("client_id".equalsIgnoreCase(nodeName)) {
						currentConfig.ClientId = xpp.getText();
					} else if("client_secret".equalsIgnoreCase(nodeName)) {
						currentConfig.ClientSecret = xpp.getText();
					}
				}
				evtType = xpp.next();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if (xpp != null) {
				xpp.close();
			}
		}
	}

	/**
	 * A new preference wrapper is made on each call; the return value is whatever
	 * AppSharedTokenPreference reports.
	 */
	public static boolean setUserToken(Context context, String serviceName, String userToken) {
		AppSharedTokenPreference prf = new AppSharedTokenPreference(context);
		return prf.setUserToken(serviceName, userToken);
	}

	public static String getUserToken(Context context, String serviceName) {
		AppSharedTokenPreference prf = new AppSharedTokenPreference(context);
		return prf.getUserToken(serviceName);
	}
}
