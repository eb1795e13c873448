/*
 * Builds NTLM authentication schemes for HttpClient, each using a new HttpExecutor as its NTLM
 * engine.
 */
package com.esri.core.internal.io.handler;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NtlmAuthSchemeFactory implements AuthSchemeFactory {
    public AuthScheme newInstance(final HttpParams params) {
	   // The params argument is ignored, and every call returns a separate scheme instance.
	   return new NTLMScheme(new HttpExecutor());
    }
}
