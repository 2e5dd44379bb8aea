/*
 * Sends analytics events and push-endpoint registrations to AWS over HTTPS, signing each upload
 * with temporary credentials fetched from the Cognito identity service. initialize() stores the
 * regions, app id and any cached identity and credentials, then fetches an identity id, fetches
 * credentials, or starts draining the queue. Events become JSON byte arrays that are batched into
 * PutEventsRequest objects in the shared requestQueue, and sendEnqueuedRequests only ever sends
 * the queue's head, so signed requests go out one at a time on a single scheduler thread. Each
 * signed request's cleanup() removes it and sends the next, while session fields and campaign
 * attributes in static state are copied into every event built. Fetched identity ids and
 * credentials are also handed to native code.
 */
package com.alradex.telltale;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.libsdl.app.SDLActivity;

/**
 * Every member is static, so the class holds one process-wide set of configuration, credentials,
 * queue and session state.
 */
public class AmazonWebClient {
	// Android native layer
	private static native void cacheIdentityId(String identityId);
	private static native void cacheIdentityCredentials(String accessKeyId, String secretAccessKey, String sessionToken);
	/**
	 * Native-side setup with no arguments; the static initializer below calls it exactly once.
	 */
	private static native void cacheJniMetadata();

	static {
		// The native libraries have to be loaded before cacheJniMetadata runs, because calling a
		// native method whose library is not loaded throws UnsatisfiedLinkError.
		SDLActivity.loadNativeLibraries();
		cacheJniMetadata();
	}

	public static final String channelTypeAdm = "ADM";
	/**
	 * registerEndpointAddress copies a channel type string verbatim into the ChannelType JSON
	 * field; these two constants are such values.
	 */
	static final String channelTypeFcm = "GCM";

	private static final String TAG = "Telltale";

	/**
	 * Formats in the default time zone. A nonzero raw offset, or daylight saving time, adds a
	 * numeric offset such as +0100. A zone that stays at offset zero adds a literal 'Z'.
	 */
	private static final DateFormat timestampDateFormat = new SimpleDateFormat(
		TimeZone.getDefault().getRawOffset() != 0 || TimeZone.getDefault().useDaylightTime() ?
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ" :
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
		Locale.US
	);

	// Service configuration, set by initialize().
	private static String regionForCognito = null;
	/**
	 * Region in the mobileanalytics host name and in the credential scope of event uploads.
	 */
	private static String regionForMobileAnalytics = null;
	/**
	 * Region in the Pinpoint host name and in the credential scope of PutEndpointRequest.
	 */
	private static String regionForPinpoint = null;
	/**
	 * Written into the client context JSON and into the Pinpoint endpoint resource path.
	 */
	private static String appId = null;
	/**
	 * Sent as IdentityPoolId in the GetId request body.
	 */
	private static String identityPoolId = null;

	// These credentials are also cached by native code via cacheIdentityId() and cacheIdentityCredentials().
	private static String identityId = null;
	/**
	 * canSignRequests needs this, secretSigningKey and sessionToken all non-null and non-empty; a
	 * 403 response clears all three.
	 */
	private static String accessKeyId = null;
	/**
	 * Holds the bytes of "AWS4" followed by the secret key, the first HMAC key in makeSigningKey,
	 * rather than the raw secret.
	 */
	private static byte[] secretSigningKey = null;
	/**
	 * Sent in the x-amz-security-token header, which is one of the signed headers.
	 */
	private static String sessionToken = null;

	/**
	 * Base of every HTTPS call: subclasses supply the method, host, path, headers and body bytes,
	 * send() runs the call on the shared scheduler thread, and the status code chooses
	 * handleSuccessResponse or handleFailureResponse.
	 */
	private abstract static class Request {
		// These are static data so we are certain to only have one scheduler,
		// even though there may be subclasses of Request.
		private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		/**
		 * Guarded by the Request.class lock in the constructor; the numbers only label log lines.
		 */
		private static int nextSequenceNumber = 0;

		private int sequenceNumber = 0;

		// These are used to send data
		byte[] content = null;
		/**
		 * Set by send() before the task runs. sendEnqueuedRequests will not send a head that is
		 * already marked, and enqueueEvent will not append to it, since its bytes may be on the
		 * wire.
		 */
		boolean isSent = false;
		/**
		 * A TreeMap iterates names in sorted order. With every name in lowercase, the canonical
		 * request lists the headers in the same order as signedHeaders.
		 */
		Map<String, String> headers = new TreeMap<String, String>();

		// These are set for each request
		int contentSize = 0;
		/**
		 * Counts connection failures of this request; getRetryDelayMilliseconds turns it into a
		 * backoff delay.
		 */
		private int retryCount = 0; // Used for retry throttling

		// These are UTC times, see the static initializer below
		static final DateFormat headerDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);

		// Upper bound of the exponential backoff delay
		private static final long maxRetryDelayMilliseconds = 10 * 60 * 1000;

		final static String userAgent = "com.alradex.guardians100/1.0";
		final static String serviceProviderDomain = "amazonaws.com";
		final static String httpRequestMethodPost = "POST";
		final static String httpRequestMethodPut = "PUT";

		static {
			// headerDateFormat writes a literal 'Z', so it must format in UTC. Its 16-character
			// output begins with the 8-character yyyyMMdd stamp that makeAuthentication cuts out.
			// Without this line, x-amz-date would be shifted by the local offset.
			headerDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		// Subclasses provide service-specific info
		@CheckResult
		abstract String getHttpRequestMethod();
		@CheckResult
		abstract String getResourcePath();
		@CheckResult
		abstract String getServiceEndpointHost();
		@CheckResult
		abstract long getFixedDelayMilliseconds();
		/**
		 * Called on the scheduler thread at the start of every attempt, so each retry of a signed
		 * request gets a fresh x-amz-date and signature.
		 */
		abstract void makeHeaders();

		Request() {
			// This increments a static variable, so do it in the thread-safe constructor
			// instead of in the non-thread-safe send() method.
			synchronized (Request.class) {
				sequenceNumber = nextSequenceNumber++;
			}
		}

		/**
		 * Marks the request as sent at once, under the caller's lock when reached through
		 * sendEnqueuedRequests, so it can't be sent twice. The work then runs on the single
		 * scheduler thread, which keeps attempts serial and off the caller's thread.
		 */
		void send() {
			isSent = true;
			Runnable senderTask = new Runnable() {
				@Override
				public void run() {
					// makeHeaders runs before the method, host and path are read. For
					// PutEndpointRequest this means endpointId is already set when its resource
					// path is cached.
					makeHeaders();

					// A process-wide system property, so HttpURLConnection opens a new connection
					// instead of reusing a pooled one.
					System.setProperty("http.keepAlive", "false");

					String requestMethod = getHttpRequestMethod();
					String host = getServiceEndpointHost();
					String path = getResourcePath();

					try {
						// No port is given, so the URL uses the default HTTPS port.
						URL url = new URL("https", host, path);
						Log.i(TAG, "AWS request " + sequenceNumber + ": " + requestMethod + " " + url.toString());

						HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();

						try {
							for (String name : headers.keySet()) {
								String value = headers.get(name);
								urlConnection.setRequestProperty(name, value);
							}

							urlConnection.setRequestMethod(requestMethod);
							urlConnection.setDoInput(true);
							urlConnection.setDoOutput(true);

							// The content array can be larger than the data (PutEventsRequest
							// grows it ahead of need), so the declared length and the write below
							// both use contentSize, not content.length.
							urlConnection.setFixedLengthStreamingMode(contentSize);
							urlConnection.connect();

							OutputStream output = urlConnection.getOutputStream();
							output.write(content, 0, contentSize);
							output.close();

							// getResponseCode inside this call blocks until the response headers
							// arrive. Any IOException from there, including a wrapped JSON error,
							// reaches the generic handler below.
							handleResponse(urlConnection);
						} finally {
							// Runs on success, failure and exception alike, so each attempt
							// releases its connection.
							urlConnection.disconnect();
						}
					} catch (SocketTimeoutException | ConnectException | NoRouteToHostException e) {
						// This block must not throw an exception.
						//
						// SocketTimeoutException may be thrown by either
						// urlConnection.connect() or getOutputStream().write().
						//
						// ConnectException may be thrown by either
						// urlConnection.connect() or getOutputStream().write().
						Log.e(TAG, "AWS request " + sequenceNumber + " send: " + e.getMessage());
						// The request stays at the head of the queue, marked sent, and is sent
						// again after a delay that doubles with each failure.
						++retryCount;
						scheduler.schedule(this, getRetryDelayMilliseconds(), TimeUnit.MILLISECONDS);
					} catch (IOException e) {
						// Any other I/O failure drops the request. For signed requests cleanup()
						// dequeues it and starts the next; for identity requests cleanup() does
						// nothing.
						Log.e(TAG, "AWS request " + sequenceNumber + " send: " + e.getMessage());
						cleanup();
						// This task was submitted to a ScheduledExecutorService, so the exception
						// is captured in the task's future and does not stop the scheduler thread.
						throw new RuntimeException(e);
					}
				}
			};
			scheduler.execute(senderTask);
		}

		/**
		 * Only send() calls this, after the body has been written.
		 */
		final void handleResponse(HttpURLConnection urlConnection) throws IOException {
			int responseCode = urlConnection.getResponseCode();
			String responseMessage = urlConnection.getResponseMessage();
			Log.i(TAG, "AWS request " + sequenceNumber + " response: " + responseCode + " (" + responseMessage + ")");

			// Integer division groups codes by hundreds, for example 204 / 100 = 2 counts as
			// success and 302 / 100 = 3 as failure.
			boolean success = (responseCode / 100) == 2; // 2XX status codes indicate success
			if (success) {
				handleSuccessResponse(urlConnection);
			} else {
				handleFailureResponse(urlConnection);
			}
		}

		abstract void handleSuccessResponse(HttpURLConnection urlConnection) throws IOException;

		final void handleFailureResponse(HttpURLConnection urlConnection) throws IOException {
			int responseCode = urlConnection.getResponseCode();
			switch (responseCode) {
				// The request is not dequeued here. Clearing the credentials makes canSignRequests
				// false, and resetting isSent lets the request, still at the head, be signed again
				// and resent once the new credentials request succeeds and calls
				// sendEnqueuedRequests.
				case 403: {
					// We need new credentials.
					accessKeyId = null;
					secretSigningKey = null;
					sessionToken = null;
					isSent = false; // clear the flag to allow the queue to resend
					new GetIdentityCredentialsRequest().send();
					break;
				}

				case 408: // request timeout
				case 429: // too many requests
				case 503: // service unavailable
				case 504: { // gateway timeout
					// The retry delay is read but retries are not scheduled; the request is dropped.
					int retryAfterSeconds = urlConnection.getHeaderFieldInt("retry-after", -1);
					if (retryAfterSeconds >= 0) {
						int retryAfterMilliseconds = 1000 * retryAfterSeconds;
					} else {
						long retryAfterDate = urlConnection.getHeaderFieldDate("retry-after", -1);
					}
					cleanup();
					break;
				}

				// Any other status, for example 400 or 500, drops the request through cleanup().
				default: {
					cleanup();
					break;
				}
			}
		}

		/**
		 * Empty for identity requests, which never enter requestQueue; SignedRequest overrides it.
		 */
		void cleanup() {}

		@CheckResult
		private long getRetryDelayMilliseconds() {
			// Backoff doubles from 100 ms: after failure 1 it is 200 ms, after 2 it is 400 ms,
			// after 12 it is 409600 ms. From failure 13 on, 819200 ms exceeds the cap and the
			// delay stays at 600000 ms, which is ten minutes.
			return Math.min(maxRetryDelayMilliseconds, (long)Math.pow(2, retryCount) * 100);
		}
	}



	/**
	 * Unsigned POSTs to the Cognito identity endpoint at path "/". The x-amz-target header picks
	 * the operation, and the JSON reply goes to the subclass's handleSuccessResponse(JSONTokener).
	 */
	private abstract static class IdentityRequest extends Request {
		@Override
		@CheckResult
		final String getHttpRequestMethod() { return httpRequestMethodPost; }
		@Override
		@CheckResult
		final String getResourcePath() { return "/"; }

		/**
		 * Built on first use and then shared by every identity request, so regionForCognito has to
		 * be set by initialize() before the first one is sent.
		 */
		private static String serviceEndpointHost = null;

		@Override
		@CheckResult
		final String getServiceEndpointHost() {
			if (serviceEndpointHost == null) {
				serviceEndpointHost = "cognito-identity." + regionForCognito + '.' + serviceProviderDomain;
			}
			return serviceEndpointHost;
		}

		@Override
		@CheckResult
		long getFixedDelayMilliseconds() { return 0; }

		@CheckResult
		abstract String getTarget();

		abstract void handleSuccessResponse(JSONTokener responseJson) throws JSONException;

		@Override
		final void makeHeaders() {
			// These two headers are the whole set for identity requests. No signature is added,
			// and a retry simply overwrites the same keys.
			headers.put("content-type", "application/x-amz-json-1.1");
			headers.put("x-amz-target", getTarget());
		}

		@Override
		final void handleSuccessResponse(HttpURLConnection urlConnection) throws IOException {
			InputStream input = urlConnection.getInputStream();

			JSONTokener responseJson = readResponseJson(input);

			try {
				handleSuccessResponse(responseJson);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		@CheckResult
		final JSONTokener readResponseJson(InputStream input) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
			StringBuilder response = new StringBuilder();

			// The content is not logged because it may contain credentials.
			String line;
			while ((line = reader.readLine()) != null) {
				response.append(line).append('\n');
			}

			return new JSONTokener(response.toString());
		}
	}

	/**
	 * First step when no identity id is cached: it asks the pool for an id, stores it, passes it
	 * to native code and then chains a GetIdentityCredentialsRequest.
	 */
	private static class GetIdentityIdRequest extends IdentityRequest {
		@Override
		@CheckResult
		final String getTarget() { return "AWSCognitoIdentityService.GetId"; }

		/**
		 * The body is built here, so identityPoolId must already be set when the request is
		 * created.
		 */
		private GetIdentityIdRequest() {
			super();
			makeContent();
		}

		private void makeContent() {
			// For a pool id P the body is {"IdentityPoolId":"P"}.
			String contentString = "{\"IdentityPoolId\":\"" + identityPoolId + "\"}";
			content = contentString.getBytes(StandardCharsets.UTF_8);
			contentSize = content.length;
		}

		@Override
		void handleSuccessResponse(JSONTokener responseJson) throws JSONException {
			JSONObject response = (JSONObject)responseJson.nextValue();
			identityId = response.getString("IdentityId");

			cacheIdentityId(identityId);

			// The credentials request is created only after identityId is assigned, because its
			// constructor copies the id into its body.
			new GetIdentityCredentialsRequest().send();
		}
	}

	/**
	 * Fetches temporary credentials for identityId. On success the Java fields and the native
	 * cache are filled and queued signed requests are released.
	 */
	private static class GetIdentityCredentialsRequest extends IdentityRequest {
		@Override
		@CheckResult
		final String getTarget() { return "AWSCognitoIdentityService.GetCredentialsForIdentity"; }

		/**
		 * identityId is read when the request is built, not when it is sent. Each creation point
		 * (initialize with a cached id, the GetId success handler, the 403 branch) runs after an
		 * id is known.
		 */
		private GetIdentityCredentialsRequest() {
			super();
			makeContent();
		}

		private void makeContent() {
			String contentString = "{\"IdentityId\":\"" + identityId + "\"}";
			content = contentString.getBytes(StandardCharsets.UTF_8);
			contentSize = content.length;
		}

		@Override
		void handleSuccessResponse(JSONTokener responseJson) throws JSONException {
			JSONObject response = (JSONObject)responseJson.nextValue();
			JSONObject credentialsJson = response.getJSONObject("Credentials");

			double expires = credentialsJson.getLong("Expiration");
			String secretAccessKey = credentialsJson.getString("SecretKey");

			accessKeyId = credentialsJson.getString("AccessKeyId");
			sessionToken = credentialsJson.getString("SessionToken");

			// The native cache receives the raw secret, while the Java side keeps only the
			// prefixed signing-key bytes below.
			cacheIdentityCredentials(accessKeyId, secretAccessKey, sessionToken);

			// Signed requests use this to sign the HTTP request.
			secretSigningKey = ("AWS4" + secretAccessKey).getBytes(StandardCharsets.UTF_8);

			// The credentials are now complete, so canSignRequests passes and the head of
			// requestQueue, if any, is sent.
			sendEnqueuedRequests();
		}
	}

	/**
	 * Base for requests that travel through requestQueue. Each attempt rebuilds its headers with a
	 * fresh timestamp and signs them with keys derived from secretSigningKey, and cleanup()
	 * dequeues the request and starts the next.
	 */
	private abstract static class SignedRequest extends Request {
		// What is all this for?
		//
		// The purpose of all of this is to sign an HTTP request, demonstrating that we are
		// authorized to make it.  A secret key (the password) is hashed to make a signing
		// key.  This is used to hash (sign) the headers and content of the HTTP request.
		// The result is encoded into the "Authorization" header.  Amazon receives the
		// signature and recreates it from the request's headers and content.  If these
		// match, then Amazon knows that the user made the request and didn't tamper with
		// it.

		private static final String signatureAlgorithm = "AWS4-HMAC-SHA256";
		/**
		 * Must name exactly the headers makeHeaders puts before signing, in lowercase, sorted and
		 * joined by ';'. If a header is added or renamed without updating this list, the canonical
		 * request and the server's copy no longer match.
		 */
		private static final String signedHeaders = "accept;content-length;content-type;host;user-agent;x-amz-client-context;x-amz-date;x-amz-security-token";

		private static final String hmacAlgorithm = "HmacSHA256";
		/**
		 * hmac and messageDigest are shared instances and are not thread-safe. They are only
		 * reached from makeHeaders, which runs on the single scheduler thread.
		 */
		private static final Mac hmac;
		private static final MessageDigest messageDigest;
		static {
			try {
				hmac = Mac.getInstance(hmacAlgorithm);
				messageDigest = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException exception) {
				// A missing algorithm fails class initialization, so SignedRequest and its
				// subclasses become unusable.
				throw new RuntimeException(exception);
			}
		}

		/**
		 * The last element of the credential scope and the last data string hashed in
		 * makeSigningKey.
		 */
		final static String credentialScopeTerminator = "aws4_request";

		private static final String contentType = "application/json";

		// These are static because they are long and we don't want to waste time
		// recreating them for each request.
		private static String clientContext = null;
		/**
		 * clientContext is built once, on the first signed makeHeaders call, together with
		 * endpointId. PutEndpointRequest later uses endpointId in its resource path.
		 */
		static String endpointId = null;

		abstract @CheckResult String getService();
		abstract @CheckResult String getRegion();

		@Override
		@CheckResult
		long getFixedDelayMilliseconds() { return 60000; }

		private static void makeClientContext() {
			endpointId = TelltaleActivity.getMachineID();

			TelltaleActivity telltaleActivity = TelltaleActivity.getTelltaleActivity();
			ApplicationInfo appInfo = telltaleActivity.getApplicationInfo();
			PackageManager packageManager = telltaleActivity.getPackageManager();
			String appTitle = packageManager.getApplicationLabel(appInfo).toString();

			Locale locale = Locale.getDefault();
			String localeString = locale.toString();

			// The custom object is always empty, and the app version fields are fixed literals.
			String customAttributesJson = "{}";

			clientContext = "{"
					+ "\"client\":{"
							+ "\"client_id\":\"" + endpointId + "\""
							+ ",\"app_title\":\"" + appTitle + "\""
							+ ",\"app_version_name\":\"1.0\""
							+ ",\"app_version_code\":\"1\""
							+ ",\"app_package_name\":\"com.alradex.guardians100\""
							+ "},"
					+ "\"custom\":" + customAttributesJson + ","
					+ "\"env\":{"
							+ "\"platform\":\"android\""
							+ ",\"model\":\"" + android.os.Build.MODEL + "\""
							+ ",\"make\":\"" + android.os.Build.MANUFACTURER + "\""
							+ ",\"platform_version\":\"" + android.os.Build.VERSION.RELEASE + "\""
							+ ",\"locale\":\"" + localeString + "\""
							+ "},"
					+ "\"services\":{"
							+ "\"mobile_analytics\":{"
									+ "\"app_id\":\"" + appId + "\""
									+ "}"
							+ "}"
					+ "}";
		}

		@Override
		void makeHeaders() {
			// Built lazily rather than at class load, because it reads the running activity and
			// appId, which exist only after startup.
			if (clientContext == null) {
				makeClientContext();
			}

			// One timestamp feeds both x-amz-date and the signature's date stamp and string to
			// sign; the server rejects the signature if the two differ.
			Date now = new Date();
			String timestamp = headerDateFormat.format(now);

			// Clearing removes the previous attempt's authorization header so it does not end up
			// in this attempt's canonical request.
			headers.clear();
			headers.put("accept", "application/json");
			headers.put("content-length", String.valueOf(contentSize));
			headers.put("content-type", contentType);
			headers.put("host", getServiceEndpointHost());
			headers.put("user-agent", userAgent);
			headers.put("x-amz-date", timestamp);
			headers.put("x-amz-client-context", clientContext);
			headers.put("x-amz-security-token", sessionToken);

			// The signature covers only the headers present so far. authorization is added
			// afterwards, so it is sent but never signed.
			String authentication = makeAuthentication(timestamp);
			headers.put("authorization", authentication);
		}

		// We'll use this to authenticate our HTTP requests.
		@CheckResult
		private String makeAuthentication(String timestamp) {
			// The first 8 characters of the yyyyMMdd'T'HHmmss'Z' value are the date stamp.
			String dateStamp = timestamp.substring(0, 8);
			String region = getRegion();
			String service = getService();

			String canonicalRequestDigest = makeCanonicalRequestDigest();

			// The scope has the form <yyyyMMdd>/<region>/<service>/aws4_request, for example
			// <yyyyMMdd>/<region>/mobileanalytics/aws4_request for event uploads.
			String credentialScope = dateStamp
					+ '/' + region
					+ '/' + service
					+ '/' + credentialScopeTerminator;

			// The string to sign has four lines: algorithm, full timestamp, scope, and the hex
			// SHA-256 of the canonical request.
			String signThis = signatureAlgorithm + '\n'
					+ timestamp + '\n'
					+ credentialScope + '\n'
					+ canonicalRequestDigest;

			byte[] signingKey = makeSigningKey(dateStamp);
			String signature = makeSignature(signingKey, signThis);

			// The header value names the access key and scope, the signed header list, and the
			// 64-character hex signature.
			String authentication = signatureAlgorithm
					+ " Credential=" + accessKeyId + '/' + credentialScope
					+ ", SignedHeaders=" + signedHeaders
					+ ", Signature=" + signature;

			return authentication;
		}

		// To authenticate a signed request, we need a digest of the HTTP headers and content as
		// expected from the signed request.
		@CheckResult
		private String makeCanonicalRequestDigest() {
			// Only the first contentSize bytes are hashed, exactly the bytes send() writes, so
			// spare capacity in content does not change the digest.
			String contentDigest = makeEncodedDigest(content, contentSize);

			String httpRequestMethod = getHttpRequestMethod();
			String resourcePath = getResourcePath();
			final char delimiter = '\n';
			// No request uses a query string, so the query line of the canonical request is empty.
			final String querySection = "";

			StringBuilder canonicalRequest = new StringBuilder(httpRequestMethod)
					.append(delimiter).append(resourcePath)
					.append(delimiter).append(querySection)
					.append(delimiter);

			// Each header adds a "name:value" line in sorted order, so this block must list the
			// same names as signedHeaders.
			for (String name : headers.keySet()) {
				String value = headers.get(name);
				canonicalRequest.append(name).append(':').append(value).append(delimiter);
			}

			// The extra delimiter leaves a blank line after the header block. The request then
			// ends with the signed header list and the body digest.
			canonicalRequest.append(delimiter).append(signedHeaders)
			 .append(delimiter).append(contentDigest);

			byte[] canonicalRequestBytes = canonicalRequest.toString().getBytes(StandardCharsets.UTF_8);
			// The canonical request is hashed again and hex-encoded; this becomes the last line of
			// the string to sign.
			String canonicalRequestDigest = makeEncodedDigest(canonicalRequestBytes, canonicalRequestBytes.length);
			return canonicalRequestDigest;
		}

		@CheckResult
		private static String makeEncodedDigest(byte[] payload, int payloadSize) {
			// Resetting first means the digest depends only on this payload, whatever state an
			// earlier call left.
			messageDigest.reset();
			messageDigest.update(payload, 0, payloadSize);
			byte[] computedHash = messageDigest.digest();
			return makeHexString(computedHash);
		}

		// Derive the signing key from the secret access key.
		@CheckResult
		private byte[] makeSigningKey(String dateStamp) {
			// The key chain is HMAC(HMAC(HMAC(HMAC("AWS4"+secret, date), region), service),
			// "aws4_request"), and each 32-byte result is the key for the next step.
			String region = getRegion();
			String service = getService();

			byte[] signingKey = secretSigningKey;
			signingKey = makeHmac(signingKey, dateStamp);
			signingKey = makeHmac(signingKey, region);
			signingKey = makeHmac(signingKey, service);
			signingKey = makeHmac(signingKey, credentialScopeTerminator);

			return signingKey;
		}

		@CheckResult
		private static String makeSignature(byte[] key, String data) {
			// The result is the lowercase hex of a 32-byte HMAC, so 64 characters.
			byte[] hash = makeHmac(key, data);
			String signature = makeHexString(hash);
			return signature;
		}

		@CheckResult
		private static byte[] makeHmac(byte[] key, String data) {
			SecretKeySpec secretKey = new SecretKeySpec(key, hmacAlgorithm);

			byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);

			byte[] result;
			try {
				// init resets the shared Mac with the new key, so the result of each call depends
				// only on its key and data.
				hmac.init(secretKey);
			} catch (InvalidKeyException exception) {
				throw new RuntimeException(exception);
			}

			result = hmac.doFinal(dataBytes);

			return result;
		}

		private static final char[] hexCharacters = new char[] {
				'0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

		@CheckResult
		private static String makeHexString(byte[] bytes) {
			// Two hex characters per byte. The byte is signed, so it is masked before shifting:
			// for b = -1 (0xff), (0xff & 0xf0) >>> 4 = 15 gives 'f' and 0xff & 0x0f = 15 gives
			// 'f', so the output is "ff".
			StringBuilder hexStringBuilder = new StringBuilder(2 * bytes.length);
			for (byte b : bytes) {
				int nibbleLo = b & 0x0f;
				int nibbleHi = (b & 0xf0) >>> 4;
				hexStringBuilder
					.append(hexCharacters[nibbleHi])
					.append(hexCharacters[nibbleLo]);
			}
			String hexString = hexStringBuilder.toString();
			return hexString;
		}

		@Override
		void handleSuccessResponse(HttpURLConnection urlConnection) throws IOException {
			// The response body is not read; a 2XX status is enough to dequeue the request.
			cleanup();
		}

		// IMPORTANT: always call this on any exit path.
		@Override
		final void cleanup() {
			// cleanup runs on the scheduler thread while enqueue methods run on caller threads, so
			// it takes the same requestQueue lock. It records now plus the fixed delay (60000 ms
			// for signed requests) in tNextRequestTimeMilliseconds.
			synchronized (requestQueue) {
				tNextRequestTimeMilliseconds = System.currentTimeMillis() + getFixedDelayMilliseconds();

				// This must be last, so that any remaining queued requests run in a new thread.
				requestQueue.remove(this);
				// The head has just been removed, so this sends the new head if credentials allow.
				sendEnqueuedRequests();
			}
		}
	}

	/**
	 * Batches event JSON objects into a single {"events":[...]} body, which keeps growing while
	 * the request waits unsent in the queue.
	 */
	private static class PutEventsRequest extends SignedRequest {
		// Maximum size of the request content.
		final static private int maxRequestSize = 1000 * 1024;

		/**
		 * Prefix and suffix are 11 and 2 bytes. appendEvent keeps the total below maxRequestSize,
		 * 1000 * 1024 = 1024000 bytes.
		 */
		private static final byte[] contentPrefix = "{\"events\":[".getBytes(StandardCharsets.UTF_8);
		private static final byte[] contentSuffix = "]}".getBytes(StandardCharsets.UTF_8);
		private static final byte[] eventDelimiter = ",".getBytes(StandardCharsets.UTF_8);

		@Override
		@CheckResult
		final String getHttpRequestMethod() { return httpRequestMethodPost; }
		@Override
		@CheckResult
		final String getResourcePath() { return "/2014-06-05/events"; }

		private static String serviceEndpointHost = null;

		@Override
		@CheckResult
		final String getServiceEndpointHost() {
			if (serviceEndpointHost == null) {
				serviceEndpointHost = getService() + '.' + getRegion() + '.' + serviceProviderDomain;
			}
			return serviceEndpointHost;
		}

		@Override
		@CheckResult
		final String getService() { return "mobileanalytics"; }
		@Override
		@CheckResult
		final String getRegion() { return regionForMobileAnalytics; }

		private PutEventsRequest(byte[] event) {
			super();
			makeContent(event);
		}

		/**
		 * Allocates exactly the needed size, then resets contentSize to 0 and uses it as the write
		 * cursor. With a 100-byte event the array is 11 + 100 + 2 = 113 bytes and contentSize ends
		 * at 113.
		 */
		private void makeContent(byte[] event) {
			contentSize = contentPrefix.length + event.length + contentSuffix.length;
			content = new byte[contentSize];

			contentSize = 0;
			appendContent(contentPrefix);
			appendContent(event);
			appendContent(contentSuffix);
		}

		@CheckResult
		private boolean appendEvent(byte[] event) {
			// Returns false without change when the batch would grow past the limit; enqueueEvent
			// then starts a new request.
			int newContentSize = contentSize + eventDelimiter.length + event.length;
			if (newContentSize > maxRequestSize) {
				return false;
			}

			if (content.length < newContentSize) {
				// Capacity at least doubles but never exceeds the limit. From 113 bytes, adding a
				// 50-byte event needs 113 + 1 + 50 = 164, so the array grows to min(1024000,
				// max(164, 226)) = 226.
				int newContentLength = Math.min(maxRequestSize, Math.max(newContentSize, content.length * 2));
				content = Arrays.copyOf(content, newContentLength);
			}

			// Backing up over "]}" lets the delimiter and event overwrite it before the suffix is
			// rewritten. In the example the cursor goes 113 → 111 → 112 → 162 → 164.
			contentSize -= contentSuffix.length;
			appendContent(eventDelimiter);
			appendContent(event);
			appendContent(contentSuffix);

			return true;
		}

		/**
		 * No bounds check here; every caller makes sure content has room first.
		 */
		private void appendContent(byte[] newContent) {
			System.arraycopy(newContent, 0, content, contentSize, newContent.length);
			contentSize += newContent.length;
		}

		// Global attributes are attached to all events and usually encode
		// ad campaign identifiers.
		@CheckResult
		private static byte[] makeEvent(String eventType, Map<String, String> attributes, Map<String, Double> metrics, String timestamp) {
			// makeAttributesJson merges the global campaign attributes into the caller's map
			// itself, with global values replacing same-named entries. This overload does not read
			// eventGlobalAttributesJson.
			String attributesJson = makeAttributesJson(attributes);
			String metricsJson = makeMetricsJson(metrics);
			return makeEventAfterGlobalAttributes(eventType, attributesJson, metricsJson, timestamp);
		}

		@CheckResult
		private static byte[] makeEvent(String eventType, String attributesJson, String metricsJson, String timestamp) {
			// attributesJson is a list of "name":value pairs without braces and must not be null.
			// The cached global pairs are put first and joined with a comma, for example
			// "campaign_id":"7" and "level":"3" become "campaign_id":"7","level":"3".
			if (attributesJson.isEmpty()) {
				attributesJson = eventGlobalAttributesJson;
			} else if (!eventGlobalAttributesJson.isEmpty()) {
				attributesJson = eventGlobalAttributesJson + "," + attributesJson;
			}

			return makeEventAfterGlobalAttributes(eventType, attributesJson, metricsJson, timestamp);
		}

		@CheckResult
		private static byte[] makeEventAfterGlobalAttributes(String eventType, String attributesJson, String metricsJson, String timestamp) {
			// A null attributes or metrics fragment becomes an empty object. session copies
			// sessionJson, which is empty outside a session, giving "session":{}.
			StringBuilder event = new StringBuilder();

			event.append("{\"eventType\":\"").append(eventType).append('"')
				.append(",\"version\":\"v2.0\"")
				.append(",\"timestamp\":\"").append(timestamp).append('"')
				.append(",\"session\":{").append(sessionJson).append('}')
				.append(",\"attributes\":{").append(attributesJson != null ? attributesJson : "").append('}')
				.append(",\"metrics\":{").append(metricsJson != null ? metricsJson : "").append('}')
				.append("}");

			String eventJson = event.toString();
			return eventJson.getBytes(StandardCharsets.UTF_8);
		}

		@CheckResult
		static String makeGlobalAttributesJson() {
			// Returns "" rather than null when there are no global attributes, since the string
			// overload of makeEvent tests it with isEmpty().
			return eventGlobalAttributes.isEmpty() ? "" : makeAttributesJson(null);
		}

		@CheckResult
		private static String makeAttributesJson(Map<String, String> attributes) {
			if (attributes != null) {
				attributes.putAll(eventGlobalAttributes);
			} else {
				// With no caller map, the global map itself is serialized.
				attributes = eventGlobalAttributes;
			}

			// Stays null for an empty map; makeEventAfterGlobalAttributes turns that into {}.
			String attributesJson = null;
			if (!attributes.isEmpty()) {
				boolean isFirstElement = true;
				StringBuilder attributesBuilder = new StringBuilder();
				for (String name : attributes.keySet()) {
					String value = attributes.get(name);
					if (isFirstElement) {
						isFirstElement = false;
					} else {
						attributesBuilder.append(',');
					}

					// JSONObject.quote escapes the value and adds its quotes; the name is written
					// between quotes as is.
					attributesBuilder.append('"').append(name).append("\":").append(JSONObject.quote(value));
				}

				attributesJson = attributesBuilder.toString();
			}

			return attributesJson;
		}

		@CheckResult
		private static String makeMetricsJson(Map<String, Double> metrics) {
			String metricsJson = null;
			if (metrics != null && !metrics.isEmpty()) {
				boolean isFirstElement = true;
				StringBuilder metricsBuilder = new StringBuilder();
				for (String name : metrics.keySet()) {
					Double value = metrics.get(name);
					if (isFirstElement) {
						isFirstElement = false;
					} else {
						metricsBuilder.append(',');
					}

					// The Double is written with its toString form, for example 3.0 for a metric
					// of 3.
					metricsBuilder.append('"').append(name).append("\":").append(value);
				}

				metricsJson = metricsBuilder.toString();
			}

			return metricsJson;
		}
	}

	/**
	 * Registers an address and channel type with Pinpoint by PUT, along with the device's make,
	 * model, time zone, locale and OS version.
	 */
	private static class PutEndpointRequest extends SignedRequest {
		@Override
		@CheckResult
		final String getHttpRequestMethod() { return httpRequestMethodPut; }
		@Override
		@CheckResult
		final String getService() { return "mobiletargeting"; }
		@Override
		@CheckResult
		final String getRegion() { return regionForPinpoint; }

		/**
		 * Read once at class load. Language "en" and country "US" give "en_US"; an empty country
		 * gives "en_".
		 */
		private static final String localeString = Locale.getDefault().getLanguage() + '_' + Locale.getDefault().getCountry();

		private static String resourcePath = null;
		private static String serviceEndpointHost = null;

		@Override
		@CheckResult
		final String getResourcePath() {
			if (resourcePath == null) {
				// The path has the form /v1/apps/<appId>/endpoints/<endpointId> and is cached for
				// the life of the process.
				resourcePath = "/v1/apps/" + appId + "/endpoints/" + endpointId;
			}
			return resourcePath;
		}

		@Override
		@CheckResult
		final String getServiceEndpointHost() {
			if (serviceEndpointHost == null) {
				serviceEndpointHost = "pinpoint." + regionForPinpoint + '.' + serviceProviderDomain;
			}
			return serviceEndpointHost;
		}

		private PutEndpointRequest(String channelType, String identifier) {
			super();
			makeContent(channelType, identifier);
		}

		private void makeContent(String channelType, String identifier) {
			String platformVersion = android.os.Build.VERSION.RELEASE;
			String make = android.os.Build.MANUFACTURER;
			String model = android.os.Build.MODEL;
			String timezoneId = TimeZone.getDefault().getID();

			// The address and device details are placed into the JSON as they are given.
			final String contentString = "{"
					+ "\"ChannelType\":\"" + channelType + "\""
					+ ",\"Address\":\"" + identifier + "\""
					+ ",\"Demographic\":{"
						+ "\"Make\":\""+ make + "\""
						+ ",\"Model\":\"" + model + "\""
						+ ",\"Timezone\":\"" + timezoneId + "\""
						+ ",\"Locale\":\""+ localeString + "\""
						+ ",\"AppVersion\":\"1.0\""
						+ ",\"Platform\":\"android\""
						+ ",\"PlatformVersion\":\"" + platformVersion + "\""
						+ "}"
					+ "}";

			content = contentString.getBytes(StandardCharsets.UTF_8);
			contentSize = content.length;
		}
	}

	/**
	 * All three values come from GetIdentityCredentialsRequest or from initialize(); a 403 clears
	 * them until a new response arrives.
	 */
	@CheckResult
	private static boolean canSignRequests() {
		// Calling AWS requires a hashed secret key as well as other items
		// available via GetIdentityCredentialsRequest, so ensure
		// a response has been made which makes these available.

		boolean requestsAllowed
				= accessKeyId != null && !accessKeyId.isEmpty()
				&& secretSigningKey != null && secretSigningKey.length > 0
				&& sessionToken != null && !sessionToken.isEmpty();
		return requestsAllowed;
	}

	/**
	 * Starts at -1; SignedRequest.cleanup sets it to the completion time plus the fixed delay.
	 */
	private static long tNextRequestTimeMilliseconds = -1;

	/**
	 * Also the lock for all queue access. Index 0 is the only entry ever sent, and entries leave
	 * only through SignedRequest.cleanup.
	 */
	private static final ArrayList<SignedRequest> requestQueue = new ArrayList<SignedRequest>();

	// Appends the event to the newest unsent PutEventsRequest that has room, or queues a new one.
	private static void enqueueEvent(byte[] event) {
		synchronized (requestQueue) {
			// Scans newest first and skips requests already marked sent. Events recorded while the
			// head is in flight or credentials are missing gather in a waiting batch, and a new
			// batch is added only when no unsent one has room.
			for (int iRequest = requestQueue.size() - 1; iRequest >= 0; --iRequest) {
				SignedRequest request = requestQueue.get(iRequest);
				if (!request.isSent && request instanceof PutEventsRequest) {
					if (((PutEventsRequest)request).appendEvent(event)) {
						return;
					}
				}
			}

			PutEventsRequest request = new PutEventsRequest(event);
			enqueueRequest(request);
		}
	}

	private static void enqueueRequest(SignedRequest request) {
		synchronized (requestQueue) {
			// New requests go to the tail, so they are sent in order after everything queued
			// earlier.
			requestQueue.add(request);
			sendEnqueuedRequests();
		}
	}

	private static void sendEnqueuedRequests() {
		synchronized (requestQueue) {
			// Does nothing without complete credentials, with an empty queue, or while the head is
			// already sent; a later credentials success or cleanup() calls it again.
			if (canSignRequests()) {
				SignedRequest request = requestQueue.isEmpty() ? null : requestQueue.get(0);

				if (request != null && !request.isSent) {
					request.send();
				}
			}
		}
	}

	// Collection Methods

	private static String sessionJson = "";
	/**
	 * Session id and timestamps are copied into sessionJson, whose text, without braces, becomes
	 * the session object of every event built while the session is open.
	 */
	private static String sessionId = null;
	private static String sessionStartTimestamp = null;
	private static String sessionStopTimestamp = null;

	/**
	 * eventGlobalAttributesJson caches eventGlobalAttributes as "name":"value" pairs for the
	 * string overload of makeEvent; the setters and clearGlobalCampaignAttributes keep the two in
	 * step.
	 */
	private static String eventGlobalAttributesJson = "";
	private static final Map<String, String> eventGlobalAttributes = new HashMap<String, String>();

	@CheckResult
	private static String makeTimestamp() {
		Date now = new Date();
		String timestamp = timestampDateFormat.format(now);

		return timestamp;
	}



	// High-level functions

	// Sending Methods

	public static void registerEndpointAddress(String channelType, String endpointAddress) {
		// Endpoint registration waits in the same queue as event batches, so it is sent only with
		// credentials and only after earlier requests finish.
		PutEndpointRequest request = new PutEndpointRequest(channelType, endpointAddress);
		enqueueRequest(request);
	}



	// Final analytics functions

	@Keep
	private static void initialize(String serviceRegionForCognito, String serviceRegionForMobileAnalytics,
									String serviceRegionForPinpoint, String serviceAppId,
									String serviceIdentityPoolId, String cachedIdentityId,
									String cachedAccessKeyId, String cachedSecretAccessKey,
									String cachedSessionToken) {
		// @Keep keeps this private method and its name through code shrinking, so it can still be
		// found by name.
		regionForCognito = serviceRegionForCognito;
		regionForMobileAnalytics = serviceRegionForMobileAnalytics;
		regionForPinpoint = serviceRegionForPinpoint;
		appId = serviceAppId;

		identityPoolId = serviceIdentityPoolId;
		identityId = cachedIdentityId;
		accessKeyId = cachedAccessKeyId;
		// The cached secret is stored only in its prefixed signing-key form, the same form the
		// credentials response produces.
		secretSigningKey = cachedSecretAccessKey == null ? null : ("AWS4" + cachedSecretAccessKey).getBytes(StandardCharsets.UTF_8);
		sessionToken = cachedSessionToken;

		// An empty id starts the full chain of id, then credentials, then queue. A non-empty id
		// with an empty token fetches credentials only. Otherwise the cached credentials are used,
		// and a 403 replaces them. cachedIdentityId, and the token when the id is non-empty, must
		// not be null, since isEmpty() is called on them.
		if (identityId.isEmpty()) {
			new GetIdentityIdRequest().send();
		} else if (sessionToken.isEmpty()) {
			new GetIdentityCredentialsRequest().send();
		} else {
			sendEnqueuedRequests();
		}
	}

	static void startAnalyticsSession(Intent newIntent) {
		// Clearing the stop timestamp and building sessionJson first means the events below carry
		// the new session.
		sessionStartTimestamp = makeTimestamp();
		sessionStopTimestamp = null;

		// The session ID is a UUID as a String.
		sessionId = UUID.randomUUID().toString();
		// Only the start timestamp is included until stopAnalyticsSession adds stopTimestamp.
		sessionJson = "\"id\":\"" + sessionId + "\",\"startTimestamp\":\"" + sessionStartTimestamp + '"';

		// Campaign attributes are captured before any event is recorded, so the open event and the
		// session start event both carry them.
		if (didOpenTelltaleNotification(newIntent)) {
			setGlobalCampaignAttributes(newIntent);
			recordNotificationOpenEvent();
		}

		recordSessionStartEvent();
	}

	@CheckResult
	private static boolean didOpenTelltaleNotification(Intent newIntent) {
		// Only intents whose action matches that constant count as opening a notification; a null
		// intent never does.
		return newIntent != null && TelltaleFirebaseMessagingService.INTENT_ACTION.equals(newIntent.getAction());
	}

	static void stopAnalyticsSession() {
		sessionStopTimestamp = makeTimestamp();
		// The stop timestamp is added before the stop event is built, since event bytes copy
		// sessionJson when they are made.
		sessionJson = "\"id\":\"" + sessionId + "\",\"startTimestamp\":\"" + sessionStartTimestamp + "\",\"stopTimestamp\":\"" + sessionStopTimestamp + '"';

		recordSessionStopEvent();

		// Clearing after the event is recorded does not affect the queued bytes. Later events get
		// an empty session and no campaign attributes.
		clearGlobalCampaignAttributes();
		sessionStartTimestamp = null;
		sessionStopTimestamp = null;
		sessionId = null;
		sessionJson = "";
	}

	/**
	 * Reception events are stamped with the current time rather than the session start, so they
	 * can be recorded outside a session.
	 */
	static void recordNotificationReceptionBackgroundEvent() { recordTelltaleEvent("_campaign.received_background", null, null, makeTimestamp()); }
	static void recordNotificationReceptionForegroundEvent() { recordTelltaleEvent("_campaign.received_foreground", null, null, makeTimestamp()); }
	/**
	 * The open event reuses the session start timestamp and is recorded just before the session
	 * start event.
	 */
	private static void recordNotificationOpenEvent() { recordTelltaleEvent("_campaign.opened_notification", null, null, sessionStartTimestamp); }

	private static void recordSessionStartEvent() { recordTelltaleEvent("_session.start", null, null, sessionStartTimestamp); }
	private static void recordSessionStopEvent() { recordTelltaleEvent("_session.stop", null, null, sessionStopTimestamp); }

	@Keep
	private static void recordCustomEvent(String name, String attributesJson, String metricsJson) {
		// attributesJson and metricsJson are JSON fragments without braces; a null metricsJson
		// becomes an empty object, and attributesJson must be non-null.
		byte[] event = PutEventsRequest.makeEvent(name, attributesJson, metricsJson, makeTimestamp());

		recordEvent(event);
	}

	static void recordCustomEvent(String name, Map<String, String> attributes, Map<String, Double> metrics) {
		// Stamped with the current time; global campaign attributes are merged into the given
		// attributes map.
		recordTelltaleEvent(name, attributes, metrics, makeTimestamp());
	}



	// General helper functions

	private static void recordTelltaleEvent(String name, Map<String, String> attributes, Map<String, Double> metrics, String timestamp) {
		// Global attributes come from the live map through makeAttributesJson, not from the cached
		// JSON string.
		byte[] event = PutEventsRequest.makeEvent(name, attributes, metrics, timestamp);

		recordEvent(event);
	}

	/**
	 * Every event goes through enqueueEvent, so it is batched and sent only when the queue and
	 * credentials allow.
	 */
	private static void recordEvent(byte[] event) {
		// Sending happens on the request scheduler thread, so this returns quickly.
		enqueueEvent(event);
	}

	private static void clearGlobalCampaignAttributes() {
		eventGlobalAttributes.clear();
		eventGlobalAttributesJson = "";
	}

	static void setGlobalCampaignAttributes(Map<String, String> notificationData) {
		// Only the three campaign keys are copied, under shorter names. Earlier entries are kept
		// unless overwritten, and a null map just rebuilds the cached JSON.
		if (notificationData != null) {
			copyIfExists(notificationData, "pinpoint.campaign.campaign_id", eventGlobalAttributes, "campaign_id");
			copyIfExists(notificationData, "pinpoint.campaign.campaign_activity_id", eventGlobalAttributes, "campaign_activity_id");
			copyIfExists(notificationData, "pinpoint.campaign.treatment_id", eventGlobalAttributes, "treatment_id");
		}

		eventGlobalAttributesJson = PutEventsRequest.makeGlobalAttributesJson();
	}

	private static void setGlobalCampaignAttributes(Intent newIntent) {
		Bundle newIntentExtras = newIntent.getExtras();

		// Same copy as the Map overload, reading from the intent extras; an intent without extras
		// leaves the attributes unchanged.
		if (newIntentExtras != null) {
			copyIfExists(newIntentExtras, "pinpoint.campaign.campaign_id", eventGlobalAttributes, "campaign_id");
			copyIfExists(newIntentExtras, "pinpoint.campaign.campaign_activity_id", eventGlobalAttributes, "campaign_activity_id");
			copyIfExists(newIntentExtras, "pinpoint.campaign.treatment_id", eventGlobalAttributes, "treatment_id");
		}

		eventGlobalAttributesJson = PutEventsRequest.makeGlobalAttributesJson();
	}

	private static void copyIfExists(Map<String, String> source, String sourceKey, Map<String, String> destination, String destinationkey) {
		// A missing key or a null value leaves the destination unchanged.
		String value = source.get(sourceKey);
		if (value != null) {
			destination.put(destinationkey, value);
		}
	}

	private static void copyIfExists(Bundle source, String sourceKey, Map<String, String> destination, String destinationkey) {
		// Bundle.getString returns null both for a missing key and for a value that is not a
		// String, so either case copies nothing.
		String value = source.getString(sourceKey);
		if (value != null) {
			destination.put(destinationkey, value);
		}
	}


	static void recordGooglePlayMonetizationEvent(String playStoreTransactionId, String playStoreProductSku, String moneySpentUnits, double moneySpentAmount) {
		// Not implemented.
	}
}
