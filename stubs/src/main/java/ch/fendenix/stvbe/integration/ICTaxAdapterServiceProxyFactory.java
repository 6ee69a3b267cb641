/*
 * Stand-in for the ICTaxAdapterServiceProxyFactory of the tax administration's ICTax client library
 * (it cannot be had here): builds the client port of the ICTax valoren web service. The port sends
 * each call over HTTP to the service URL (setting ictax.service.uri), where the stand-in server
 * ICTaxValorenServer answers.
 */
package ch.fendenix.stvbe.integration;

import ch.fendenix.stvbe.valoren.transfer.dto.GetValoren;
import ch.fendenix.stvbe.valoren.transfer.dto.GetValorenResponse;
import ch.fendenix.stvbe.valoren.transfer.dto.SucheValoren;
import ch.fendenix.stvbe.valoren.transfer.dto.SucheValorenResponse;
import ch.fendenix.stvbe.valoren.webservice.ICTaxAdapterPort;
import ch.fendenix.stvbe.valoren.webservice.ICTaxValorenServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ICTaxAdapterServiceProxyFactory {

	private static final Logger LOG = LoggerFactory.getLogger(ICTaxAdapterServiceProxyFactory.class);

	private static final int TIMEOUT_MILLIS = 30_000;

	private boolean allowHTTPChunking = true;
	private boolean inOutLogging = false;
	private @Nullable String serviceUrl;

	public void setAllowHTTPChunking(boolean allowHTTPChunking) {
		this.allowHTTPChunking = allowHTTPChunking;
	}

	public void setInOutLogging(boolean inOutLogging) {
		this.inOutLogging = inOutLogging;
	}

	public void setServiceUrl(@Nullable String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public ICTaxAdapterPort getValorenServicePort() {
		URL url;
		try {
			url = URI.create(Objects.requireNonNull(serviceUrl, "ICTax service URL not set")).toURL();
		} catch (IOException e) {
			throw new IllegalArgumentException("invalid ICTax service URL " + serviceUrl, e);
		}
		boolean chunking = allowHTTPChunking;
		boolean logging = inOutLogging;
		return new ICTaxAdapterPort() {
			@Override
			public SucheValorenResponse sucheValoren(SucheValoren request) {
				return call(url, request, SucheValorenResponse.class, chunking, logging);
			}

			@Override
			public GetValorenResponse getValoren(GetValoren request) {
				return call(url, request, GetValorenResponse.class, chunking, logging);
			}
		};
	}

	private static <T> T call(URL url, Serializable request, Class<T> responseType, boolean chunking, boolean logging) {
		try {
			byte[] body = ICTaxValorenServer.encode(request);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			try {
				con.setConnectTimeout(TIMEOUT_MILLIS);
				con.setReadTimeout(TIMEOUT_MILLIS);
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
				if (chunking) {
					con.setChunkedStreamingMode(0);
				} else {
					con.setFixedLengthStreamingMode(body.length);
				}
				if (logging) {
					LOG.info("ICTax request {} ({} bytes) to {}", request.getClass().getSimpleName(), body.length, url);
				}
				try (OutputStream out = con.getOutputStream()) {
					out.write(body);
				}
				int status = con.getResponseCode();
				if (logging) {
					LOG.info("ICTax response status {} for {}", status, request.getClass().getSimpleName());
				}
				if (status != HttpURLConnection.HTTP_OK) {
					InputStream err = con.getErrorStream();
					String text = err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
					throw new IllegalStateException("ICTax service answered " + status + ": " + text);
				}
				try (InputStream in = con.getInputStream()) {
					return responseType.cast(ICTaxValorenServer.decode(in));
				}
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			throw new UncheckedIOException("ICTax service call to " + url + " failed", e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("ICTax service answered an unknown type", e);
		}
	}
}
