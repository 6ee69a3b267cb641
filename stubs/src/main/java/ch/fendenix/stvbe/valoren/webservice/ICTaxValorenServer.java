/*
 * Stand-in for the tax administration's ICTax valoren web service itself (the real service cannot
 * be reached here): a small HTTP server on this machine that searches the valoren it was given by
 * name pattern, type and tax year and honours the maximum result count. Requests and responses
 * travel as serialized transfer DTOs; ICTaxAdapterServiceProxyFactory's port is its client, pointed
 * at it through the service URL (setting ictax.service.uri).
 */
package ch.fendenix.stvbe.valoren.webservice;

import ch.fendenix.stvbe.valoren.transfer.dto.Aktie;
import ch.fendenix.stvbe.valoren.transfer.dto.GetValoren;
import ch.fendenix.stvbe.valoren.transfer.dto.GetValorenResponse;
import ch.fendenix.stvbe.valoren.transfer.dto.Obligation;
import ch.fendenix.stvbe.valoren.transfer.dto.SucheValoren;
import ch.fendenix.stvbe.valoren.transfer.dto.SucheValorenResponse;
import ch.fendenix.stvbe.valoren.transfer.dto.ValorTyp;
import ch.fendenix.stvbe.valoren.transfer.dto.Valor;
import ch.fendenix.stvbe.valoren.transfer.dto.ValorenSucheResultat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves an in-memory copy of the given valoren over an HTTP server on the loopback address:
 * handle decodes a serialized request, passes it to sucheValoren or getValoren, and writes back
 * the serialized response, or status 500 with the exception text if anything fails. start must run
 * before requests can arrive, and close stops the server. A search keeps the valoren of the tax
 * year, the type and a case-insensitive '*' name pattern, then returns at most the requested
 * maximum while reporting the full total.
 */
public class ICTaxValorenServer implements ICTaxAdapterPort, AutoCloseable {

	private static final Logger LOG = LoggerFactory.getLogger(ICTaxValorenServer.class);

	public static final String PATH = "/ictax/valoren";

	/**
	 * Only the transfer DTOs and the JDK types they hold are read from a request or response.
	 */
	private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
		"ch.fendenix.stvbe.valoren.transfer.dto.*;java.lang.*;java.util.*;java.math.*;!*");

	private final List<Valor> valoren;
	private @Nullable HttpServer server;

	public ICTaxValorenServer(Collection<? extends Valor> valoren) {
		this.valoren = new ArrayList<>(valoren);
	}

	/**
	 * Listens on the loopback address at a free port; returns the service URL to configure.
	 */
	public synchronized URI start() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext(PATH, this::handle);
		http.start();
		server = http;
		return URI.create("http://" + http.getAddress().getHostString() + ':' + http.getAddress().getPort() + PATH);
	}

	@Override
	public synchronized void close() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	@Override
	public SucheValorenResponse sucheValoren(SucheValoren request) {
		Pattern name = namePattern(request.getBezeichnung());
		List<Valor> hits = valoren.stream()
			.filter(v -> v.getSteuerjahr() == request.getSteuerjahr())
			.filter(v -> isOfTyp(v, request.getTyp()))
			.filter(v -> v.getBezeichnung() != null && name.matcher(v.getBezeichnung()).matches())
			.collect(Collectors.toList());
		int max = Math.max(0, request.getMaxAnzahlRecords());
		SucheValorenResponse response = new SucheValorenResponse();
		response.setTotalResults(hits.size());
		response.setHasMoreResults(hits.size() > max);
		ValorenSucheResultat resultat = new ValorenSucheResultat();
		resultat.getValoren().addAll(hits.subList(0, Math.min(max, hits.size())));
		response.setValorenSucheResultat(resultat);
		return response;
	}

	@Override
	public GetValorenResponse getValoren(GetValoren request) {
		GetValorenResponse response = new GetValorenResponse();
		for (Valor v : valoren) {
			if (v.getSteuerjahr() == request.getSteuerjahr()
				&& request.getValorenNummer().contains(v.getValorennummer())) {
				response.getValoren().add(v);
			}
		}
		return response;
	}

	/**
	 * '*' matches any text, everything else itself, case-insensitively: "*bank*", "b*". No pattern
	 * matches every name.
	 */
	private static Pattern namePattern(@Nullable String bezeichnung) {
		String glob = bezeichnung == null ? "*" : bezeichnung;
		String regex = Arrays.stream(glob.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	private static boolean isOfTyp(Valor valor, @Nullable ValorTyp typ) {
		if (typ == null) {
			return true;
		}
		switch (typ) {
			case AKTIE:
				return valor instanceof Aktie;
			case OBLIGATION:
				return valor instanceof Obligation;
			default:
				return false;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			byte[] body;
			int status = 200;
			try {
				Object request = decode(exchange.getRequestBody());
				Serializable response;
				if (request instanceof SucheValoren) {
					response = sucheValoren((SucheValoren) request);
				} else if (request instanceof GetValoren) {
					response = getValoren((GetValoren) request);
				} else {
					throw new IllegalArgumentException("unknown operation " + request);
				}
				body = encode(response);
			} catch (IOException | ClassNotFoundException | RuntimeException e) {
				LOG.warn("ICTax request failed", e);
				status = 500;
				body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
		}
	}

	public static byte[] encode(Serializable message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(message);
		}
		return bytes.toByteArray();
	}

	public static Object decode(InputStream in) throws IOException, ClassNotFoundException {
		ObjectInputStream objects = new ObjectInputStream(in);
		objects.setObjectInputFilter(FILTER);
		return objects.readObject();
	}
}
