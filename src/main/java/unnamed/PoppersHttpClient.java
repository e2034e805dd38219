/*
 * Builds a Retrofit client over OkHttp, stores the generated PoppersApi in the protected api
 * field, and runs calls made from it through executeCall. An interceptor sets the JSON content
 * headers and the constructor's User-Agent on every request, so callers never add them by hand.
 * executeCall first assembles a curl-style rendering of the request. It then executes the call
 * synchronously and flattens the outcome into a PoppersResponse holding a status code and either a
 * JSON string or an error text.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnezo.poppers.sdk.app.PoppersResponse;
import com.obnezo.poppers.sdk.server.PoppersApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Interceptor.Chain;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements a retrofit backed API for Poppers backend REST calls
 */
public class PoppersHttpClient {
  // value sent as the User-Agent header
  private String userAgent;
  /**
   * Created once in the constructor from the PoppersApi interface; its base URL, converter and
   * HTTP client are fixed from then on.
   */
  protected PoppersApi api;

  /**
   * Constructor.
   *
   * @param apiUrl         base api url
   * @param applicationKey value sent as the User-Agent header
   */
  public PoppersHttpClient(@NonNull String apiUrl, @NonNull String applicationKey) {
    this.userAgent = applicationKey;

    Retrofit retrofit;

      OkHttpClient.Builder httpConfig = new OkHttpClient.Builder();
      // Read as milliseconds below: 5000 ms is well under Integer.MAX_VALUE
      // (2,147,483,647), so the int cast cannot overflow.
      long timeout = 5000L;

      TimeUnit connectUnit = TimeUnit.MILLISECONDS;
      if (timeout < 0L) {
        throw new IllegalArgumentException("timeout < 0");
      }
      if (connectUnit == null) {
        throw new NullPointerException("unit == null");
      }
      // With MILLISECONDS, toMillis(5000) returns 5000, so no range check fires and the connect
      // timeout becomes 5 seconds. The same value and checks repeat for the read and write
      // timeouts below.
      long connectMillis = connectUnit.toMillis(timeout);
      if (connectMillis > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Timeout too large.");
      }
      // Catches a positive timeout that converts to 0 ms, which would otherwise be passed on as
      // zero.
      if (connectMillis == 0L && timeout > 0L) {
        throw new IllegalArgumentException("Timeout too small.");
      }
      httpConfig.connectTimeout((int) connectMillis, TimeUnit.MILLISECONDS);

      TimeUnit readUnit = TimeUnit.MILLISECONDS;
      if (timeout < 0L) {
        throw new IllegalArgumentException("timeout < 0");
      }
      if (readUnit == null) {
        throw new NullPointerException("unit == null");
      }
      long readMillis = readUnit.toMillis(timeout);
      if (readMillis > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Timeout too large.");
      }
      if (readMillis == 0L && timeout > 0L) {
        throw new IllegalArgumentException("Timeout too small.");
      }
      httpConfig.readTimeout((int) readMillis, TimeUnit.MILLISECONDS);

      TimeUnit writeUnit = TimeUnit.MILLISECONDS;
      if (timeout < 0L) {
        throw new IllegalArgumentException("timeout < 0");
      }
      if (writeUnit == null) {
        throw new NullPointerException("unit == null");
      }
      long writeMillis = writeUnit.toMillis(timeout);
      if (writeMillis > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Timeout too large.");
      }
      if (writeMillis == 0L && timeout > 0L) {
        throw new IllegalArgumentException("Timeout too small.");
      }
      httpConfig.writeTimeout((int) writeMillis, TimeUnit.MILLISECONDS);

      // adds the default headers to every request
      httpConfig.interceptors().add(new Interceptor() {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
          // header() replaces any existing value of the same name rather than adding a second one,
          // so these defaults override headers already set on the request.
          Request.Builder builder = chain.request().newBuilder();
          Map<String, String> map = defaultHeaders(userAgent);
          for (Map.Entry<String, String> e : map.entrySet()) {
            builder.header(e.getKey(), e.getValue());
          }
          Request request = builder.build();
          return chain.proceed(request);
        }
      });

    OkHttpClient client = httpConfig.build();

    retrofit = new Retrofit.Builder()
        .baseUrl(apiUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .client(client)
        .build();

    api = retrofit.create(PoppersApi.class);
  }


  /**
   * Executes a call from the Retrofit API and wraps its outcome.
   * @param call the call to execute
   * @param body request body, used only for the curl form of the request
   * @return the response; code 603 on network errors, 600 on other failures
   */
  @NonNull
  public final PoppersResponse executeCall(@NonNull Call call, @Nullable Object body) {
      // The body is turned into text only for the curl string. Strings pass through, JsonObjects
      // use their own toString, and anything else is serialized with the shared Gson instance; a
      // null body adds no -d part.
      String logStr = null;
      if (body != null) {
        if (body instanceof String) {
          logStr = (String) body;
        } else if (body instanceof JsonObject) {
          logStr = body.toString();
        } else {
          logStr = PoppersUtils.getGson().toJson(body);
        }
      }
      toCurlCommand(call, logStr);

    PoppersResponse result;
    try {
      // Execute the call
      Response response = call.execute();
      int respCode = response.code();
      // Any 2xx code counts as success. The body becomes a JSON string only when it is a
      // JsonObject or JsonArray; any other type, or null, leaves jsonData null.
      if (response.isSuccessful()) {
        result = new PoppersResponse(respCode);
        Object jsonData = response.body();
        try {
          if (jsonData == null) {
            result.jsonData = null;
          } else if (jsonData instanceof JsonObject) {
            result.jsonData = ((JsonObject) jsonData).toString();
          } else if (jsonData instanceof JsonArray) {
            result.jsonData = ((JsonArray) jsonData).toString();
          } else {
            result.jsonData = null;
          }
        } catch (ClassCastException e) {
          result.jsonData = null;
        } catch (IllegalStateException e) {
          result.jsonData = null;
        }
      } else {
        String errorBody;
        // For non-2xx codes the raw error body text becomes the message, e.g. a 404 yields
        // PoppersResponse(404, body text).
        errorBody = response.errorBody().string();
        result = new PoppersResponse(respCode, errorBody);
      }
    } catch (IOException e) {
      // An IOException, whether from the network or from reading the error body, maps to 603 with
      // its message; any other runtime failure maps to 600.
      result = new PoppersResponse(603, e.getMessage());
    } catch (RuntimeException e) {
      result = new PoppersResponse(600, e.getMessage());
    }
    return result;
  }

  /**
   * Builds "Bearer " plus the token saved under oauthsessiontoken, and throws
   * IllegalStateException while PoppersManager has no context. The preferences file name is
   * computed once as "idtm_" plus the package name and cached in the SessionPrefs singleton, so
   * later calls reuse it.
   */
  @NonNull static String getAuthHeader() {
    // get the session token, in case the user has logged in already.
    SessionPrefs sessionPrefs = SessionPrefs.getInstance();
    PoppersManager poppersManager = PoppersManager.getInstance();
    if (poppersManager.context == null) {
      throw new IllegalStateException("Popper SDK must be Initialized before use with call PoppersManager.init()");
    }
    Context context = poppersManager.context;

    String prefsName;
    if (sessionPrefs.prefsName != null) {
      prefsName = sessionPrefs.prefsName;
    } else {
      sessionPrefs.prefsName = "idtm_" + context.getPackageName();
      prefsName = sessionPrefs.prefsName;
    }

    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    String authToken = prefs != null ? prefs.getString("oauthsessiontoken", null) : null;
    return "Bearer " + authToken;
  }

  /**
   * Returns a new HashMap on each call, so the interceptor and toCurlCommand each iterate their
   * own copy; the iteration order is unspecified.
   */
  static Map<String, String> defaultHeaders(@NonNull String userAgent) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json; charset=utf8");
    headers.put("Accept", "application/json;");
    headers.put("User-Agent", userAgent);
    return headers;
  }

  /**
   * Renders the request as a curl command: method, quoted URL, optional -d body, the default
   * headers, then every non-empty header already on the request, each as -H 'name: value'. Any
   * exception yields the fixed error text instead.
   */
  private String toCurlCommand(Call call, String body) {
    String emptyString = "ERROR: BUILDING FAILED";
    try {
      StringBuilder builder = new StringBuilder("curl");
      // Add method
      builder.append(" -X ").append(call.request().method());

      // Add URL
      builder.append(" '").append(call.request().url().toString()).append("'");

      // Add body
      if (body != null) {
        builder.append(" -d '").append(body).append("'");
      }

      Map<String, String> map = defaultHeaders(userAgent);
      for (Map.Entry<String, String> e : map.entrySet()) {
        builder.append(" -H '").append(e.getKey()).append(": ").append(e.getValue()).append("'");
      }

      // Add header
      Map<String, List<String>> headersMap = call.request().headers().toMultimap();
      if (headersMap.size() > 0) {
        for (Map.Entry<String, List<String>> entry : headersMap.entrySet()) {
          String key = entry.getKey();
          if (TextUtils.isEmpty(key)) continue;

          for (String v : entry.getValue()) {
            if (!TextUtils.isEmpty(v)) {
              builder.append(" -H '").append(key).append(": ").append(v).append("'");
            }
          }
        }
      }
      return builder.toString();
    } catch (Exception e) {
      return emptyString;
    }
  }

}
