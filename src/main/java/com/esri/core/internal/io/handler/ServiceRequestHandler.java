package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials.AuthenticationType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParser;

import com.esri.core.internal.util.JsonUtil;

/**
 * Low-level IO request handler. This class provides methods that communicate
 * over the HTTP(S) protocol using a restricted set of IO paradigms. Each method
 * targets a specific sub-set of operations.
 * 
 */
public class ServiceRequestHandler extends RequestHelper {
  /** Serial UID */
  private static final long serialVersionUID = 1L;
  
  /**
   * Executes a request against the specified URL and returns a JsonParser.
   * 
   * @param url the URL to invoke
   * 
   * @param params Optional key-value parameters to send
   * 
   * @return a JsonParser to parse the return value of the request
   * 
   * @throws Exception if the request or data operation fails for some reason
   */
  public static final JsonParser requestJson(String url, Map<String, String> params) throws Exception {
    // Starts the attempt count at 1 and passes no context, so the request carries no token, no
    // HTTP credentials and no referer.
    return requestJsonAttempt(url, params, 1, null);
  }
  
  /**
   * Executes a request against the specified URL and returns a JsonParser. In addition to submitting parameters, this method allows the user
   * to specify a ServiceContext instance with UserCredentials to use in the request.
   * 
   * @param url the URL to invoke
   * 
   * @param params Optional key-value parameters to send
   * 
   * @param context a ServiceContext with a UserCredentials instance set
   * 
   * @return a JsonParser to parse the return value of the request
   * 
   * @throws Exception if the request or data operation fails for some reason
   */
  public static final JsonParser requestJsonWithAuth(String url, Map<String, String> params, ServiceContext context) throws Exception {
    // Same path as requestJson, but the context supplies the credentials and the referer. The
    // attempt count also starts at 1.
    return requestJsonAttempt(url, params, 1, context);
  }
  
  /**
   * Executes a request against the specified URL and returns a JsonParser.
   * The response stream is checked for errors before it is handed back.
   * 
   * @param url the URL to invoke
   * 
   * @param params Optional key-value parameters to send
   * 
   * @param context a ServiceContext with UserCredentials
   * 
   * @return a JsonParser to parse the return value of the request
   * 
   * @throws Exception if the request or data operation fails for some reason
   */
  public static final JsonParser requestJsonChecked(String url, Map<String, String> params, ServiceContext context) throws Exception {
    // Uses the stream-peeking path without forcing POST, so GET is used whenever buildParams
    // returns true.
    return requestJsonRetry(url, params, context, false);
  }
  
  /**
   * Streams the response instead of buffering it as a string, and peeks only at the first bytes to
   * look for a service error. With retryWithPost true, the request is always sent as POST. Retries
   * from reconcileResponse and 302 redirects recurse with the same flag.
   */
  public static final JsonParser requestJsonRetry(String url, Map<String, String> params, ServiceContext context, boolean retryWithPost) throws Exception {
    JsonParser result = null;
    final String unmodifiedUrl = resolveUrl(url, context);
    try {
      final List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
      AuthenticationType authTypeToUse = null;
      if (context != null && context.credentials != null) {
        authTypeToUse = context.credentials.getAuthenticationType();
      }
      // With TOKEN auth, the token is put into the caller's map, which is created if null. The
      // same map then carries the token into a reconciled retry.
      if (authTypeToUse == AuthenticationType.TOKEN) {
        final String token = getToken(context);
        if(token != null) {
          if(params == null)
            params = new HashMap<String, String>();
          params.put("token", token);
        }
      } else if (authTypeToUse == AuthenticationType.HTTP) {
        // apply the credentials
        applyCredentials(url, context.credentials);
      }
      
      // withFormatJson adds f=json to the map unless an f key already exists. A true result from
      // buildParams picks GET unless retryWithPost forces POST.
      HttpUriRequest request = null;
      if (buildParams(unmodifiedUrl, withFormatJson(params), requestParams)
          && retryWithPost == false)
        request = createGetRequest(unmodifiedUrl, requestParams, getReferer(context));
      else {
        request = createPostRequest(unmodifiedUrl, requestParams, getReferer(context));
      }

      // send the request
      HttpResponse response = HttpExecutor.execute(request);
      // checkResponse sees the response before its entity is read or parsed.
      checkResponse(response);
      
      // get the response stream and the first few characters (to check for an error)
      final BufferedInputStream instream = new BufferedInputStream(response.getEntity().getContent());
      // Marks the start of the stream so the peeked bytes can be given back to the parser.
      instream.mark(20);
      final byte[] initialBuffer = new byte[40];
      int read = instream.read(initialBuffer);
      // peek stays null on an empty body, which skips the error check below. A reset is only
      // needed when something was consumed.
      final String peek = (read > 0) ? new String(initialBuffer) : null;
      if (read > 0) {
        instream.reset();
      }
      
      // read the response JSON
      result = JsonUtil.parserFromStream(instream);
      // Moves the parser onto its first token, so both reconcileResponse and the caller get it
      // already positioned.
      result.nextToken();
      
      // check for an error contained in the response stream
      if(peek != null) {
        // This one-element array lets reconcileResponse hand back an exception alongside its
        // returned URL.
        final EsriSecurityException[] errorBox = new EsriSecurityException[1];
        // A non-null result is the URL to re-send the request to. The attempt argument is always 1
        // on this path.
        String newUrl = reconcileResponse(peek, result, unmodifiedUrl, errorBox, 1, context);
        if(newUrl != null) {
          // The retry keeps the token-bearing params and the same GET/POST choice.
          result = requestJsonRetry(newUrl, params, context, retryWithPost);
        } else if(errorBox[0] != null) {
          throw errorBox[0];
        }
      }
      
    } catch (SSLException e) {
      // something unsafe about the certificate
      if (result != null)
        result.close();
      // The parser wraps the open response stream, so it is closed before the error leaves.
      // Certificate failures become code -10004 naming the resolved URL.
      throw new EsriSecurityException(
          -10004,
          "Untrusted server certificate from "
              + unmodifiedUrl, e);
    } catch (HttpResponseException e) {
      // On every error path the stream-backed parser is closed first. Only the message text
      // decides whether this becomes the -10001 credentials error.
      if (result != null)
        result.close();
      // rethrow authentication errors in an appropriate exception
      if (e.getMessage().contains("Unauthorized"))
        throw new EsriSecurityException(
            -10001,
            "Invalid or missing user credentials", e);
      // nothing to reconcile, rethrow
      else
        throw e;
    } catch (EsriServiceException e) {
      if (result != null)
        result.close();
      // A 401 code or an "Unauthorized" message maps to -10001. A 302 takes the message as the new
      // location and retries there with no params, so only f=json plus what that URL carries is
      // sent.
      if (e.getCode() == 401
          || e.getMessage().trim().contains("Unauthorized"))
        throw new EsriSecurityException(
            -10001,
            "Invalid or missing user credentials", e);
      else if (e.getCode() == 302)
        // indicates a redirect, so re-invoke this method with the
        // new location
        result = requestJsonRetry(e.getMessage(), null, context, retryWithPost);
      else
        throw e;
    }
    
    return result;
  }
  
  /**
   * Buffers the whole response as a string before parsing it. attempt goes to reconcileResponse,
   * and each reconciled retry adds 1. A 302 redirect restarts it at 1 and drops params.
   */
  private static final JsonParser requestJsonAttempt(String url, Map<String, String> params, int attempt, ServiceContext context) throws Exception {
    JsonParser result = null;
    final String unmodifiedUrl = resolveUrl(url, context);
    try {
      final List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
      AuthenticationType authTypeToUse = null;
      if (context != null && context.credentials != null) {
        authTypeToUse = context.credentials.getAuthenticationType();
      }
      if (authTypeToUse == AuthenticationType.TOKEN) {
        final String token = getToken(context);
        if(token != null) {
          if(params == null)
            params = new HashMap<String, String>();
          params.put("token", token);
        }
      } else if (authTypeToUse == AuthenticationType.HTTP) {
        // apply the credentials
        applyCredentials(url, context.credentials);
      }
      HttpUriRequest request = null;
      // GET when buildParams returns true, POST otherwise. This path has no flag to force POST.
      if (buildParams(unmodifiedUrl, withFormatJson(params), requestParams)) {
        request = createGetRequest(unmodifiedUrl, requestParams, getReferer(context));
      } else {
        request = createPostRequest(unmodifiedUrl, requestParams, getReferer(context));
      }
      
      // send the request
      final String responseText = (String) HttpExecutor.execute(
          request, new BasicResponseHandler() {
            public String handleResponse(HttpResponse hresponse)
                throws IOException, HttpResponseException {
              // checkResponse sees the raw response first; the body is only read after it returns.
              checkResponse(hresponse);
              // UTF-8 is used only when the entity declares no charset of its own.
              return EntityUtils.toString(hresponse.getEntity(), "UTF-8");
            }
          });
      
      // read the response JSON
      result = JsonUtil.parserFromString(responseText);
      // Positions the parser on its first token before reconcileResponse inspects it and before it
      // is returned.
      result.nextToken();
      
      // verify the results...
      final EsriSecurityException[] errorBox = new EsriSecurityException[1];
      // reconcileResponse gets both the full text and the parser. A non-null return is the URL to
      // retry.
      String newUrl = reconcileResponse(responseText, result, unmodifiedUrl, errorBox, attempt, context);
      if(newUrl != null) {
        // The retry reuses params, which still hold the token and the f entry added above.
        result = requestJsonAttempt(newUrl, params, attempt + 1, context);
        
        // now have a reconciled URL so re-invoke recursively
      } else if(errorBox[0] != null) {
        // An error was handed back without a retry URL.
        throw errorBox[0];
      }
    } catch (SSLException e) {
      // something unsafe about the certificate
      throw new EsriSecurityException(
          -10004,
          "Untrusted server certificate from "
              + unmodifiedUrl, e);
    } catch (HttpResponseException e) {
      // rethrow authentication errors in an appropriate exception
      if (e.getMessage().contains("Unauthorized"))
        throw new EsriSecurityException(
            -10001,
            "Invalid or missing user credentials", e);
      // nothing to reconcile, rethrow
      else
        throw e;
    } catch (EsriServiceException e) {
      // The 401 code or "Unauthorized" message check mirrors the other handlers, mapping to
      // -10001.
      if (e.getCode() == 401
          || e.getMessage().trim().contains("Unauthorized"))
        throw new EsriSecurityException(
            -10001,
            "Invalid or missing user credentials", e);
      else if (e.getCode() == 302)
        // indicates a redirect, so re-invoke this method with the
        // new location
        result = requestJsonAttempt(e.getMessage(), null, 1, context);
      else
        throw e;
    }
    
    return result;
  }
  
  /**
   * Posts a file in the form of a multipart MIME document. Uses the supplied
   * form field name for the provided file.
   * 
   * @param url the URL to invoke
   * 
   * @param file the File to upload
   * 
   * @param fieldName the multipart form field name
   * 
   * @param contentType the content type the source file
   * 
   * @return a JsonParser to parse the return value of the request
   * 
   * @throws Exception if the request or data operation fails for some reason
   */
  public static final JsonParser postMultipart(String url, File file, String fieldName, String contentType, ServiceContext context) throws Exception {
    return postMultipartAttempt(url, file, fieldName, contentType, 1, context);
  }
  
  /**
   * Uploads the file as a multipart POST, with the token carried in the URL instead of a form
   * field. A reconciled retry adds 1 to attempt. A 302 is rethrown, not followed.
   */
  public static final JsonParser postMultipartAttempt(String url, File file, String fieldName, String contentType, int attempt, ServiceContext context) throws Exception {
    JsonParser result = null;
    final String unmodifiedUrl = resolveUrl(url, context);
    String modifiedUrl = unmodifiedUrl;
    try {
      AuthenticationType authTypeToUse = null;
      if(context != null) {
        if(context.credentials != null) {
          authTypeToUse = context.credentials.getAuthenticationType();
        }
      }
      if (authTypeToUse == AuthenticationType.TOKEN) {
        final String token = getToken(context);
        if(token != null) {
          // Retries pass the token-bearing URL back in, so any earlier &token= and everything
          // after it is cut before the current token is appended. Example:
          // "...?f=json&token=old&x=1" becomes "...?f=json&token=new".
          if(modifiedUrl.contains("&token=")) {
            modifiedUrl = modifiedUrl.substring(0, modifiedUrl.indexOf("&token="));
          }
          modifiedUrl += "&token="+token;
        }
      } else if (authTypeToUse == AuthenticationType.HTTP) {
        // apply the credentials
        applyCredentials(url, context.credentials);
      }
      
      // modifiedUrl differs from the resolved URL only by the token suffix.
      final HttpPost post = new HttpPost(modifiedUrl);
      // add the referer header if the context supplies one
      String dialogUrl = getReferer(context);
      if(dialogUrl != null)
        post.addHeader("Referer", dialogUrl);
      // The entity reads the whole file into memory here, before anything is sent.
      post.setEntity(new MultipartFormEntity(file, fieldName, contentType));
      
      // send the request
      final String responseText = (String) HttpExecutor.execute(
          post, new BasicResponseHandler() {
            public String handleResponse(HttpResponse hresponse)
                throws IOException, HttpResponseException {
              checkResponse(hresponse);
              return EntityUtils.toString(hresponse.getEntity(), "UTF-8");
            }
          });
      
      // read the response JSON
      result = JsonUtil.parserFromString(responseText);
      result.nextToken();
      
      // verify the results...
      final EsriSecurityException[] errorBox = new EsriSecurityException[1];
      // reconcileResponse gets the token-bearing URL, not the resolved one.
      String newUrl = reconcileResponse(responseText, result, modifiedUrl, errorBox, attempt, context);
      if (newUrl != null) {
        // now have a reconciled URL so re-invoke recursively
        result = postMultipartAttempt(newUrl, file, fieldName, contentType,
            attempt + 1, context);
      } else if(errorBox[0] != null) {
        throw errorBox[0];
      }
    } catch (SSLException e) {
      // something unsafe about the certificate
      throw new EsriSecurityException(
          -10004,
          "Untrusted server certificate from "
              + modifiedUrl, e);
    } catch (HttpResponseException e) {
      // rethrow authentication errors in an appropriate exception
      if (e.getMessage().contains("Unauthorized"))
        throw new EsriSecurityException(
            -10001,
            "Invalid or missing user credentials", e);
      else
        // nothing to reconcile, rethrow
        throw e;
    } catch (EsriServiceException e) {
      if (e.getCode() == 401
          || e.getMessage().trim().contains("Unauthorized"))
        throw new EsriSecurityException(
            -10001,
            "Invalid or missing user credentials", e);
      else
        // nothing to reconcile, rethrow
        throw e;
    }
    
    return result;
  }
  
  /**
   * Posts the parameters as form fields to the given URL and returns an
   * instance of JsonParser over results.
   * 
   * @param url the URL to invoke
   * @param params the fields to POST 
   * 
   * @return a JsonParser to parse the return value of the request
   * 
   * @throws Exception if the request or data operation fails for some reason
   */
  public static final JsonParser postJson(String url, Map<String, String> params, boolean checkForGZip, ServiceContext context) throws Exception {
      // The attempt count starts at 1.
      return postJsonAttempt(url, params, checkForGZip, 1, context);
  }
  
  /**
   * Always sends POST, whatever buildParams reports. SSLException is not translated here and
   * reaches the caller as thrown.
   */
  private static final JsonParser postJsonAttempt(String url, Map<String, String> params, boolean checkForGZip, int attempt, ServiceContext context) throws Exception {
    JsonParser result = null;
    final String unmodifiedUrl = resolveUrl(url, context);
    try {
      final List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
      AuthenticationType authTypeToUse = null;
      if (context != null && context.credentials != null) {
        authTypeToUse = context.credentials.getAuthenticationType();
      }
      if (authTypeToUse == AuthenticationType.TOKEN) {
        final String token = getToken(context);
        if(token != null) {
          if(params == null)
            params = new HashMap<String, String>();
          params.put("token", token);
        }
      } else if (authTypeToUse == AuthenticationType.HTTP) {
        // apply the credentials
        applyCredentials(url, context.credentials);
      }
      
      // The return value is ignored. Only the filled requestParams matter, since the request is
      // POST either way.
      buildParams(unmodifiedUrl, withFormatJson(params), requestParams);
      final HttpPost post = createPostRequest(unmodifiedUrl, requestParams, getReferer(context));
      
      // send the request
      final String responseText = (String) HttpExecutor.execute(
          post, new BasicResponseHandler() {
            public String handleResponse(HttpResponse hresponse)
                throws IOException, HttpResponseException {
              checkResponse(hresponse);
              return EntityUtils.toString(hresponse.getEntity(), "UTF-8");
            }
          });
      
      // read the response JSON
      result = JsonUtil.parserFromString(responseText);
      result.nextToken();
      // verify the results...
      final EsriSecurityException[] errorBox = new EsriSecurityException[1];
      String newUrl = reconcileResponse(responseText, result, unmodifiedUrl, errorBox, attempt, context);
      // A reconciled retry adds 1 to attempt and reuses params, which still hold the token.
      if (newUrl != null) {
        // now have a reconciled URL so re-invoke recursively
        result = postJsonAttempt(newUrl, params, true, 
            attempt + 1, context);
      } else if(errorBox[0] != null) {
        throw errorBox[0];
      }
    } catch (HttpResponseException e) {
      // rethrow authentication errors in an appropriate exception
      if (e.getMessage().contains("Unauthorized"))
        throw new EsriSecurityException(
            -10001,
            "Invalid or missing user credentials", e);
      else
        // nothing to reconcile, rethrow
        throw e;
    } catch (EsriServiceException e) {
      if (e.getCode() == 401
          || e.getMessage().trim().contains("Unauthorized"))
        throw new EsriSecurityException(
            -10001,
            "Invalid or missing user credentials", e);
      else
        // nothing to reconcile, rethrow
        throw e;
    }
    
    return result;
  }
  
  /*
   * GeotriggerService Request Methods
   * ---------------------------------
   */
  /**
   * Executes a POST request against the specified URL and returns the raw
   * response string payload.
   * 
   * @param url the URL to invoke
   * 
   * @param jsonBody the JSON body to send
   * 
   * @param context a ServiceContext with credentials of the correct: TOKEN
   *        authentication type set
   * 
   * @return the raw response text of the request
   * 
   * @throws Exception if the request or data operation fails for some reason
   */
  public static final String requestStringAuth(String url, String jsonBody, ServiceContext context, Header[] additionalHeaders) throws Exception {
    // Anything but OAuthCredentials, including a null context, is rejected with -10001 before any
    // request is built.
    if(context == null || !(context.credentials instanceof OAuthCredentials))
      throw new EsriSecurityException(
          -10001,
          "Invalid or missing user credentials");
    // Starting at attempt 1 allows one token refresh when the service answers 498.
    return requestStringAttempt(url, jsonBody, 1, context, additionalHeaders);
  }
  
  /**
   * Executes a POST request against the specified URL and returns a JsonParser.
   * 
   * @param url the URL to invoke
   * 
   * @param params Optional key-value parameters to send
   * 
   * @param context a ServiceContext with credentials of the correct: TOKEN
   *        authentication type set
   * 
   * @return a JsonParser to parse the return value of the request
   * 
   * @throws Exception if the request or data operation fails for some reason
   */
  public static final JsonParser requestJsonOAuth(String url, Map<String, String> params, ServiceContext context) throws Exception {
    // Same credentials check as requestStringAuth; no request is sent when it fails.
    if(context == null || !(context.credentials instanceof OAuthCredentials))
      throw new EsriSecurityException(
          -10001,
          "Invalid or missing user credentials");
    // Attempt 1 lets checkServiceError refresh the token once.
    return postFormJsonAttempt(url, params, 1, context);
  }
  
  /**
   * Posts a set of form fields and returns a JsonParser.
   * 
   * @param url the URL to invoke
   * 
   * @param params Required key-value parameters to send
   * 
   * @return a JsonParser to parse the return value of the request
   * 
   * @throws Exception if the request or data operation fails for some reason
   */
  public static final JsonParser postFormJson(String url, Map<String, String> params) throws Exception {
    // Starting at attempt 2 means a 498 is boxed as -10002 instead of triggering a refresh. With
    // no context, no credentials are applied.
    return postFormJsonAttempt(url, params, 2, null);
  }
  
  /**
   * Posts form fields with an explicit urlencoded Content-Type and no referer. The raw url is used
   * without resolveUrl. Errors go through checkServiceError; a true result means the token was
   * refreshed, and the same request is repeated with attempt + 1.
   */
  private static final JsonParser postFormJsonAttempt(String url, Map<String, String> params, int attempt, ServiceContext context) throws Exception {
    JsonParser result = null;
    try {
      final List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
      AuthenticationType authTypeToUse = null;
      if (context != null && context.credentials != null) {
        authTypeToUse = context.credentials.getAuthenticationType();
      }
      if (authTypeToUse == AuthenticationType.TOKEN) {
        final String token = getToken(context);
        if(token != null) {
          if(params == null)
            params = new HashMap<String, String>();
          params.put("token", token);
        }
      } else if (authTypeToUse == AuthenticationType.HTTP) {
        // apply the credentials
        applyCredentials(url, context.credentials);
      }
      
      // always request the JSON format
      params.put("f", "json");
      
      // f is already "json" after the put above, so withFormatJson leaves it. A caller-supplied f
      // is overwritten.
      buildParams(url, withFormatJson(params), requestParams);
      final HttpUriRequest request = createPostRequest(url, requestParams, null);
      // use Content-Type: application/x-www-form-urlencoded for HTTP POST
      request.addHeader("Content-Type", "application/x-www-form-urlencoded");
      
      // send the request and retrieve the text result
      final String responseText = (String) HttpExecutor.execute(
          request, new BasicResponseHandler() {
            public String handleResponse(HttpResponse hresponse)
                throws IOException, HttpResponseException {
              checkResponse(hresponse);
              return EntityUtils.toString(hresponse.getEntity(), "UTF-8");
            }
          });
      
      // read the response JSON
      result = JsonUtil.parserFromString(responseText);
      result.nextToken();
      
      // check the result to ensure we didn't receive an error
      final EsriSecurityException[] errorBox = new EsriSecurityException[1];
      // isGeotrigger is false, so the error is read from the parser positioned above.
      final boolean retry = checkServiceError(false, responseText, result, url, errorBox, attempt, context);
      
      if(retry) {
        // retry the request as the token was refreshed
        result = postFormJsonAttempt(url, params, attempt+1, context);
      } else if(errorBox[0] != null) {
        // we just need to finish up by throwing a client-handlable
        // service exception
        throw errorBox[0];
      }
    } catch (HttpResponseException e) {
      // rethrow authentication errors in an appropriate exception
      if (e.getMessage().contains("Unauthorized"))
        throw new EsriSecurityException(
            -10001,
            "Invalid or missing credentials", e);
      else
        // nothing to reconcile, rethrow
        throw e;
    } catch (EsriServiceException e) {
      if (e.getCode() == 401
          || e.getMessage().trim().contains("Unauthorized"))
        throw new EsriSecurityException(
            -10001,
            "Invalid or missing credentials", e);
      else
        // nothing to reconcile, rethrow
        throw e;
    }
    
    return result;
  }
  
  /**
   * Returns the raw response text only when no service error was found. TOKEN auth sends an
   * "Authorization: Bearer" header instead of a token parameter.
   */
  private static final String requestStringAttempt(String url, String jsonBody, int attempt, ServiceContext context, Header[] additionalHeaders) throws Exception {
    String result = null;
    try {
      // setHeaders replaces every header on the request, so the extra headers must be applied
      // before Content-Type and Authorization are added.
      HttpUriRequest request = createJsonRequest(url, jsonBody);
      // add any supplied additional headers
      if(additionalHeaders != null && additionalHeaders.length > 0)
        request.setHeaders(additionalHeaders);
      // always add the JSON content type header
      request.addHeader("Content-Type", "application/json");
      
      AuthenticationType authTypeToUse = null;
      if (context != null && context.credentials != null) {
        authTypeToUse = context.credentials.getAuthenticationType();
      }
      if (authTypeToUse == AuthenticationType.TOKEN) {
        // A retry rebuilds the request and calls getToken again, so the header reflects any
        // refresh done in between.
        final String tokenHeader = "Bearer "+getToken(context);
        request.addHeader("Authorization", tokenHeader);
      } else if (authTypeToUse == AuthenticationType.HTTP) {
        // apply the credentials
        applyCredentials(url, context.credentials);
      }
      
      final String responseText = (String) HttpExecutor.execute(
          request, new BasicResponseHandler() {
            public String handleResponse(HttpResponse hresponse)
                throws IOException, HttpResponseException {
              checkResponse(hresponse);
              return EntityUtils.toString(hresponse.getEntity(), "UTF-8");
            }
          });
      
      // read the response JSON
      final JsonParser parser = JsonUtil.parserFromString(responseText);
      parser.nextToken();
      
      // we are just checking to see if we got an error back
      final EsriSecurityException[] errorBox = new EsriSecurityException[1];
      // isGeotrigger is true, so the error is parsed from the raw text in the Geotrigger format.
      final boolean retry = checkServiceError(true, responseText, parser, url, errorBox, attempt, context);
      
      // After a refresh the whole request is rebuilt with attempt + 1, and that pass cannot
      // refresh again.
      if(retry) {
        // retry the request as the token was refreshed
        result = requestStringAttempt(url, jsonBody, attempt+1, context, additionalHeaders);
      } else if(errorBox[0] != null) {
        // we just need to finish up by throwing a client-handlable
        // service exception
        throw errorBox[0];
      } else
        // if we are here we were just successful
        result = responseText;
    } catch (HttpResponseException e) {
      // rethrow authentication errors in an appropriate exception
      if (e.getMessage().contains("Unauthorized"))
        throw new EsriSecurityException(
            -10001,
            "Invalid or missing credentials", e);
      else
        // nothing to reconcile, rethrow
        throw e;
    } catch (EsriServiceException e) {
      if (e.getCode() == 401
          || e.getMessage().trim().contains("Unauthorized"))
        throw new EsriSecurityException(
            -10001,
            "Invalid or missing credentials", e);
      else
        // nothing to reconcile, rethrow
        throw e;
    }
    
    return result;
  }
  
  /**
   * Reconciles the provided result JSON payload and determines the validity
   * of the request. If the token was rejected as invalid it is refreshed once
   * and the request may be retried.
   *
   * @param isGeotrigger
   *          Whether this is a Geotrigger REST endpoint
   * @param responseText
   *          The response text
   * @param parser
   *          The JsonParser instance
   * @param url
   *          The URL that was used for the request
   * @param errorBox
   *          The caught error if any
   * @param context
   *          The ServiceContext holding the credentials.
   * @return True if the token was refreshed and the request can be retried
   */
  private static final boolean checkServiceError(boolean isGeotrigger,
      String responseText, JsonParser parser, String url,
      EsriSecurityException[] errorBox, int attempt, ServiceContext context)
          throws Exception {
    // Only the first 15 characters are searched, so the error key must sit near the start.
    // Example: {"error":{"code":498}} matches with "error" at positions 1 to 7. A body of 14
    // characters or fewer is never treated as an error.
    if(responseText.length() > 14 && responseText.substring(0, 15).contains("\"error\"")) {
      // try to parse an error from the response
      EsriServiceException err = null;
      // Codes 401, 499 and 403, or an "Unauthorized access" message, are boxed as -10001. Code 498
      // may refresh the token. Any other parsed error is thrown as is.
      if (isGeotrigger)
        err = EsriServiceException.fromGeotriggerJson(responseText);
      else
        err = EsriServiceException.fromJson(parser);
      
      // authorization failures
      if (err.getMessage().trim().contains("Unauthorized access")
          || err.getCode() == 401 
          || err.getCode() == 499
          || err.getCode() == 403) {
        // hand the exception back to the caller
        errorBox[0] = new EsriSecurityException(
            -10001,
            "Unauthorized access to a secure service - "
                + url);
      
      } else if (err.getCode() == 498) {
        // if its a token issue, determine if we need to re-auth
        if (attempt < 2) {
          // stop if the thread was interrupted
          if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();
          // attempt 1 refreshes once and asks for a retry. The retry runs with attempt 2, where a
          // second 498 is boxed as -10002. An interrupted thread stops before the refresh.
          refreshToken(context, attempt + 1);
          // true tells the caller to repeat the request; errorBox stays empty.
          return true;
        } else {
          // hand the exception back to the caller
          errorBox[0] = new EsriSecurityException(
            -10002,
            "Invalid token used to access a secure service - "
                + url);
        }

      } else {
        // else rethrow what we parsed
        throw err;
      }
    }
    // Reached when no error key is near the start, or when an error was boxed for the caller; no
    // retry either way.
    return false;
  }
  
  /**
   * Returns the supplied parameters map, or a new instance if it is null,
   * with "json" as the "f" key unless an "f" key is already present.
   */
  private static final Map<String, String> withFormatJson(Map<String, String> params) {
    // When a map is given, the same map is returned, so the f entry is added to the caller's map.
    if(params == null)
      params = new HashMap<String, String>();
    
    // An existing f value is kept, whatever it is.
    if(!params.containsKey("f"))
      params.put("f", "json");
    
    return params;
  }
}
