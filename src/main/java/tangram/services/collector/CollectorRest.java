/*
 * Serves the HTTP API under the "collector" path for a handheld collector client, with every piece
 * of work delegated to CollectorCore, or to RsMove for finishing a move document. Apart from about
 * and info, each endpoint follows the same steps in the same order. It opens a SqlConnection,
 * passes the client and pswd query parameters to clientCollector, checks its own parameters, and
 * then calls CollectorCore. List endpoints turn the returned PreparedStatement into a streamed
 * JSON Response and hand the open connection to that stream. Action endpoints return plain text,
 * either CollectorCore's result or OK, and let finally release the connection. Every endpoint
 * catches Throwable and throws whatever restException builds from it.
 */
package tangram.services.collector;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import tangram.eos.rsmove.RsMove;
import tangram.services.FreeMarker;
import tangram.services.Rest;
import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.collector.data.Collector;
import tangram.services.collector.data.Info;

/**
 * The helpers called below that are not defined in this class come from Rest or its supertypes:
 * getConnection, clientEos, stringNotNull, parseIntNotNull, parseDateOnlyCanNull, the streaming
 * builders, restException, clearAndCloseInputStreamSafe and closeConnenction. What they do on null
 * input or on failure is decided there, so the endpoint bodies only fix the order in which they
 * are called.
 */
@Path("collector")
public class CollectorRest extends Rest {

	/**
	 * Plain-text body sent back by the action endpoints whose work yields no value of its own,
	 * such as the lock, unlock, done and delete calls. Endpoints that create or attach something
	 * return CollectorCore's string instead.
	 */
	private static final String OK = "OK";

	/**
	 * Shared first step of every endpoint that needs a caller. It runs clientEos on the endpoint's
	 * connection, then loads the Collector that the rest of the request passes to CollectorCore.
	 * Any exception from either call propagates into the endpoint's catch, so no work runs for a
	 * caller that fails here.
	 */
	private Collector clientCollector(String login, String pswd, SqlConnection connection) throws Exception {
		clientEos(login, pswd, connection);
		// Here client is the member inherited from Rest, not the endpoints' client query
		// parameter, which arrives in this method as login. The member is read only after
		// clientEos has run, so this line must stay below that call.
		return CollectorCore.loadCollector(connection, client);
	}// clientCollector()

	/**
	 * Справка по серверу.
	 */
	@GET
	@Path("")
	@Produces({ MediaType.TEXT_HTML })
	public String about() throws WebApplicationException {
		// No database connection is involved, so a failure goes through the one-argument
		// restException. Because Throwable is caught, even an Error raised while the template is
		// rendered becomes the thrown response exception.
		try {
			return FreeMarker.getHtml("collector_index.html");
		} catch (Throwable e) {
			throw restException(e);
		}
	}// about()

	/**
	 * Needs no credentials. It loads an Info object through CollectorCore.loadInfo and returns it
	 * for XML serialisation. Nothing is streamed, so the connection reference is kept and finally
	 * passes it to closeConnenction once loading is done.
	 */
	@GET
	@Path("info")
	@Produces({ MediaType.APPLICATION_XML })
	public Info info() throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			// do job
			return CollectorCore.loadInfo(connection);
		} catch (Throwable e) {
			// If getConnection itself threw, connection is still null at this point, and
			// restException and closeConnenction both receive null.
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// info()

	/**
	 * First of the streaming list endpoints. Every method returning a Response below repeats the
	 * steps used here: connect, load the collector, build the statement, wrap it, null the local
	 * connection, build the response. A change to how connections are released therefore has to be
	 * made in each of them.
	 */
	@GET
	@Path("stores")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response stores(@QueryParam("client") String client, @QueryParam("pswd") String pswd) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			// The credentials are checked before any query is prepared. The returned Collector is
			// the only input, besides the connection, that the store statement receives.
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			PreparedStatement st = CollectorCore.executeStreamingStores(connection, collector);
			// The PreparedStatement and the connection go together into the StreamingOutput. The
			// third argument, false, is the same in every streaming endpoint of this class.
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			// Ownership of the connection moves to streamingOutput here. From now on the finally
			// block passes null to closeConnenction, so the connection stays open while the JSON
			// rows are written after this method returns. Any failure before this line leaves
			// connection set, so the catch and finally still receive it.
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			// Runs on every exit from the try, but after the hand-off above it is given null
			// rather than the live connection.
			closeConnenction(connection);
		}
	}// stores()

	/**
	 * Streams the centres visible to the caller's collector as JSON. It takes no parameters beyond
	 * the credentials and differs from stores only in the statement CollectorCore builds.
	 */
	@GET
	@Path("centres")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response centres(@QueryParam("client") String client, @QueryParam("pswd") String pswd) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			PreparedStatement st = CollectorCore.executeStreamingCentres(connection, collector);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			// Released to the stream rather than closed, exactly as in stores.
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// centres()

	/**
	 * Streams contracts for the caller's collector as JSON. It needs only the credentials, and its
	 * connection is handed to the stream the same way as in stores.
	 */
	@GET
	@Path("contracts")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response contracts(@QueryParam("client") String client, @QueryParam("pswd") String pswd) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			PreparedStatement st = CollectorCore.executeStreamingContracts(connection, collector);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// contracts()

	/**
	 * Streams the calctags rows for the caller's collector as JSON. It uses the same
	 * credential-only signature and the same connection hand-off as the other plain list
	 * endpoints.
	 */
	@GET
	@Path("calctags")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response calctags(@QueryParam("client") String client, @QueryParam("pswd") String pswd) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			PreparedStatement st = CollectorCore.executeStreamingCalctags(connection, collector);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// calctags()

	/**
	 * Streams the items list for the caller's collector. The statement is built with the loaded
	 * Collector as its only filter argument.
	 */
	@GET
	@Path("items")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response items(@QueryParam("client") String client, @QueryParam("pswd") String pswd) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			PreparedStatement st = CollectorCore.executeStreamingItems(connection, collector);
			// Same wrapping step as stores. The connection is still open here, and it must remain
			// open, which is why the next line drops the local reference instead of closing it.
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;// do not close connection
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// items()

	/**
	 * Streams barcodes for the caller's collector. It follows the same flow as items, including
	 * the hand-off of the connection to the output stream.
	 */
	@GET
	@Path("barcodes")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response barcodes(@QueryParam("client") String client, @QueryParam("pswd") String pswd) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			PreparedStatement st = CollectorCore.executeStreamingBarcodes(connection, collector);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;// do not close connection
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// barcodes()

	/**
	 * Streams the details of a single item selected by code. The code parameter is the only
	 * requirement beyond the credentials.
	 */
	@GET
	@Path("item.details")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response itemDetails(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("code") String code) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			// The code parameter is checked only after clientCollector returns. Any failure in
			// loading the collector is therefore reported before a missing code is.
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("code", code);
			PreparedStatement st = CollectorCore.executeStreamingItemDetails(connection, collector, code);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// itemDetails()

	/**
	 * Streams template heads filtered by type, a look-back in days and an ordering choice. Both
	 * numeric parameters arrive as query text and are converted before the statement is built.
	 */
	@GET
	@Path("templ.heads")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response templHeads(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("type") String type, @QueryParam("backdays") String backdays, @QueryParam("orderType") String orderType)
					throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("type", type);
			// If backdays=7 is sent, bd becomes 7. Anything parseIntNotNull throws for a missing
			// or non-numeric value is caught below and given to restException together with the
			// open connection.
			int bd = parseIntNotNull("backdays", backdays);
			// The orderType integer is passed through to CollectorCore unchanged. Which values it
			// accepts is decided there, not in this method.
			int order = parseIntNotNull("orderType", orderType);
			PreparedStatement st = CollectorCore.executeStreamingTemplHeads(connection, collector, type, bd, order);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// templHeads()

	/**
	 * Streams the rows of one template, identified by type and id. Both values must pass
	 * stringNotNull before the statement is prepared.
	 */
	@GET
	@Path("templ.rows")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response templRows(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("type") String type,
			@QueryParam("id") String id) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("type", type);
			stringNotNull("id", id);
			PreparedStatement st = CollectorCore.executeStreamingTemplRows(connection, collector, type, id);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// templRows()

	/**
	 * Locks one template identified by type and id, and returns OK as plain text. There is no
	 * streaming, so the connection is closed by finally as soon as the lock call returns.
	 */
	@GET
	@Path("templ.lock")
	@Produces({ MediaType.TEXT_PLAIN })
	public String templLock(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("type") String type,
			@QueryParam("id") String id) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("type", type);
			stringNotNull("id", id);
			CollectorCore.templLock(connection, collector, type, id);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
		// This line is reached only when the try block completed, because every catch path throws.
		// By then finally has already passed the connection to closeConnenction.
		return OK;
	}// templLock()

	/**
	 * Counterpart of templLock with the same parameters and checks. It calls templUnlock instead
	 * and also returns OK once the try block has finished.
	 */
	@GET
	@Path("templ.unlock")
	@Produces({ MediaType.TEXT_PLAIN })
	public String templUnlock(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("type") String type,
			@QueryParam("id") String id) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("type", type);
			stringNotNull("id", id);
			CollectorCore.templUnlock(connection, collector, type, id);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
		return OK;
	}// templUnlock()

	/**
	 * Runs CollectorCore.sklDocStoraging for one skl document id on behalf of the caller's
	 * collector. It answers OK when the call returns without throwing.
	 */
	@GET
	@Path("skl.doc.storaging")
	@Produces({ MediaType.TEXT_PLAIN })
	public String sklDocStoraging(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			CollectorCore.sklDocStoraging(connection, collector, id);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
		return OK;
	}// sklDocStoraging()

	/**
	 * Runs CollectorCore.sklDocDone for one skl document id. It has the same shape as
	 * sklDocStoraging: the id is required and OK is returned on success.
	 */
	@GET
	@Path("skl.doc.done")
	@Produces({ MediaType.TEXT_PLAIN })
	public String sklDocDone(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			CollectorCore.sklDocDone(connection, collector, id);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
		return OK;
	}// sklDocDone()

	/**
	 * Assigns a barcode to an item, with an optional packing value. barcode and item are required,
	 * while packing is only normalised through Utils.emptyToNull.
	 */
	@GET
	@Path("barcode.assign")
	@Produces({ MediaType.TEXT_PLAIN })
	public String barcodeAssign(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("barcode") String barcode, @QueryParam("item") String item, @QueryParam("packing") String packing)
					throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			// The result is discarded because barcodeAssign does not take the Collector. The call
			// still runs clientEos and loadCollector, so a failure there stops the request before
			// any assignment is made.
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("barcode", barcode);
			stringNotNull("item", item);
			// packing is the one parameter here without a not-null check. It is reassigned after
			// passing through Utils.emptyToNull, and only that value reaches CollectorCore.
			packing = Utils.emptyToNull(packing);
			CollectorCore.barcodeAssign(connection, barcode, item, packing);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
		return OK;
	}// barcodeAssign()

	/**
	 * Assigns a location to an item; both values are required. The collector is loaded only as a
	 * gate and is not passed on to CollectorCore.
	 */
	@GET
	@Path("location.assign")
	@Produces({ MediaType.TEXT_PLAIN })
	public String locationAssign(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("item") String item, @QueryParam("location") String location) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("item", item);
			stringNotNull("location", location);
			CollectorCore.locationAssign(connection, item, location);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
		return OK;
	}// locationAssign()

	/**
	 * Accepts an XML document as the raw request body stream, together with the credentials in the
	 * query string. The whole stream is handed to importCollectorDoc along with the caller's
	 * Collector.
	 */
	@POST
	@Path("import.doc")
	@Consumes({ MediaType.APPLICATION_XML })
	@Produces({ MediaType.TEXT_PLAIN })
	public String importDoc(@QueryParam("client") String client, @QueryParam("pswd") String pswd, InputStream xml) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// import doc
			CollectorCore.importCollectorDoc(connection, xml, collector);
			return OK;
		} catch (Throwable e) {
			// Only this endpoint passes the request body to clearAndCloseInputStreamSafe, and only
			// on the failure path, before the error response is built. The other XML-consuming
			// endpoints below rethrow without touching the stream.
			clearAndCloseInputStreamSafe(xml);
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// importDoc()

	/**
	 * Streams tracker heads for a store document. The collector is loaded only for its checks, and
	 * its value is not used afterwards.
	 */
	@GET
	@Path("tracker.heads")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response trackerHeads(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("storeDocId") String storeDocId) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			PreparedStatement st = CollectorCore.executeStreamingTrackerHeads(connection, storeDocId);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// trackerHeads()

	/**
	 * Streams the rows of one tracker document. trackerDocId is required, and the collector is
	 * loaded only as a gate.
	 */
	@GET
	@Path("tracker.rows")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response trackerRows(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("trackerDocId") String trackerDocId) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("trackerDocId", trackerDocId);
			PreparedStatement st = CollectorCore.executeStreamingTrackerRows(connection, trackerDocId);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// trackerRows()

	/**
	 * Creates a tracker row from a ui and gtin pair and returns CollectorCore's string as the
	 * plain-text body. trackerDocId, ui and gtin are required; barcode is not checked and may
	 * arrive as null.
	 */
	@GET
	@Path("tracker.create.row.ui")
	@Produces({ MediaType.TEXT_PLAIN })
	public String trackerCreateRowUi(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("trackerDocId") String trackerDocId, @QueryParam("ui") String ui, @QueryParam("gtin") String gtin,
			@QueryParam("barcode") String barcode) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("trackerDocId", trackerDocId);
			stringNotNull("ui", ui);
			stringNotNull("gtin", gtin);
			// execute
			return CollectorCore.createTrackerRowUi(connection, trackerDocId, ui, gtin, barcode);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// trackerCreateRowUi()

	/**
	 * Creates a tracker row from an sscc, in the same way as trackerCreateRowUi but without gtin.
	 * Here too barcode is the unchecked, optional parameter.
	 */
	@GET
	@Path("tracker.create.row.sscc")
	@Produces({ MediaType.TEXT_PLAIN })
	public String trackerCreateRowSscc(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("trackerDocId") String trackerDocId, @QueryParam("sscc") String sscc, @QueryParam("barcode") String barcode)
					throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("trackerDocId", trackerDocId);
			stringNotNull("sscc", sscc);
			// execute
			return CollectorCore.createTrackerRowSscc(connection, trackerDocId, sscc, barcode);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// trackerCreateRowSscc()

	/**
	 * Deletes one tracker row and echoes its id back. For example, trackerRowId=42 yields the body
	 * 42 once deleteTrackerRow has returned.
	 */
	@GET
	@Path("tracker.delete.row")
	@Produces({ MediaType.TEXT_PLAIN })
	public String trackerDeleteRow(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("trackerRowId") String trackerRowId) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("trackerRowId", trackerRowId);
			CollectorCore.deleteTrackerRow(connection, trackerRowId);
			return trackerRowId;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// trackerDeleteRow()

	/**
	 * Returns, as plain text, the string that loadSklInfo builds for one skl document id and the
	 * caller's collector. Nothing is streamed, so finally closes the connection.
	 */
	@GET
	@Path("skl.info")
	@Produces({ MediaType.TEXT_PLAIN })
	public String sklInfo(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			return CollectorCore.loadSklInfo(connection, collector, id);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// sklInfo()

	/**
	 * Streams skl documents matching an integer filter. For example, rsfilter=2 reaches
	 * executeStreamingSklDocs as the int 2.
	 */
	@GET
	@Path("skl.docs")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response sklDocs(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
			@QueryParam("rsfilter") String rsfilter) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			int r = parseIntNotNull("rsfilter", rsfilter);
			PreparedStatement st = CollectorCore.executeStreamingSklDocs(connection, collector, r);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// sklDocs()

	/**
	 * Streams the rows of one skl document in the order chosen by orderType. Both parameters are
	 * required, and orderType must parse as an int.
	 */
	@GET
	@Path("skl.rows")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response sklRows(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id,
			@QueryParam("orderType") String orderType) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			int order = parseIntNotNull("orderType", orderType);
			PreparedStatement st = CollectorCore.executeStreamingSklRows(connection, collector, id, order);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// sklRows()

	/**
	 * Serves the skl.records path even though the method is named sklItemPlaces. The Collector is
	 * not passed on; only the id selects the records.
	 */
	@GET
	@Path("skl.records")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response sklItemPlaces(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			PreparedStatement st = CollectorCore.executeStreamingSklRecords(connection, id);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// sklItemPlaces()

	/**
	 * Deletes every record that CollectorCore ties to the given id; the next endpoint handles a
	 * single record. The collector is loaded only as a gate.
	 */
	@GET
	@Path("skl.records.delete")
	@Produces({ MediaType.TEXT_PLAIN })
	public String deleteSklRecords(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			CollectorCore.deleteSklRecords(connection, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// deleteSklRecords()

	/**
	 * Deletes a single skl record by id and returns OK. It has the same shape as deleteSklRecords
	 * but calls deleteSklRecord.
	 */
	@GET
	@Path("skl.record.delete")
	@Produces({ MediaType.TEXT_PLAIN })
	public String deleteSklRecord(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			CollectorCore.deleteSklRecord(connection, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// deleteSklRecord()

	/**
	 * Streams stock for an item code, optionally narrowed by store. code is required, but store is
	 * passed unchecked and may be null.
	 */
	@GET
	@Path("rs.stock")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response rsStock(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("code") String code,
			@QueryParam("store") String store) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("code", code);
			PreparedStatement st = CollectorCore.executeStreamingRsStock(connection, collector, store, code);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// rsStock()

	/**
	 * Streams stock for a kal document line. id and code are required, while zidommit and store
	 * pass through unchecked. Note the argument order: id, zidommit, store, code.
	 */
	@GET
	@Path("kal.rs.stock.doc")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response kalRsStockDoc(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id,
			@QueryParam("zidommit") String zidommit, @QueryParam("code") String code, @QueryParam("store") String store)
					throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("code", code);
			stringNotNull("id", id);
			PreparedStatement st = CollectorCore.executeStreamingKalRsStockDoc(connection, collector, id, zidommit, store, code);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// kalRsStockDoc()

	/**
	 * Streams the places an item code can be taken from, optionally within one store. code is
	 * required and store may be null.
	 */
	@GET
	@Path("skl.places.out")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response sklPlacesOut(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("code") String code,
			@QueryParam("store") String store) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("code", code);
			PreparedStatement st = CollectorCore.executeStreamingSklPlacesOut(connection, collector, store, code);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// sklPlacesOut()

	/**
	 * The query parameters are bound by name, so declaring store before code here, unlike in
	 * sklPlacesOut, does not change the call. CollectorCore still receives store and then code.
	 */
	@GET
	@Path("skl.places.in")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response sklPlacesIn(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("store") String store,
			@QueryParam("code") String code) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("code", code);
			PreparedStatement st = CollectorCore.executeStreamingSklPlacesIn(connection, collector, store, code);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// sklPlacesIn()

	/**
	 * Streams free places for the caller's collector, optionally limited to one store. No
	 * parameter is required beyond the credentials.
	 */
	@GET
	@Path("skl.places.free")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response sklPlacesFree(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("store") String store)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			PreparedStatement st = CollectorCore.executeStreamingSklPlacesFree(connection, collector, store);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;// do not close connection
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// sklPlacesFree()

	/**
	 * Streams the items stored at one place. The place parameter is required, and the Collector is
	 * passed along with it.
	 */
	@GET
	@Path("skl.place.items")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response sklPlaceItems(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("place") String place)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("place", place);
			PreparedStatement st = CollectorCore.executeStreamingSklPlaceItems(connection, collector, place);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// sklPlaceItems()

	/**
	 * Saves an skl record read from the XML request body and returns CollectorCore's string.
	 * Unlike importDoc, a failure does not clear the body stream before the error is built.
	 */
	@POST
	@Path("skl.record.save")
	@Consumes({ MediaType.APPLICATION_XML })
	@Produces({ MediaType.TEXT_PLAIN })
	public String saveSklRecord(@QueryParam("client") String client, @QueryParam("pswd") String pswd, InputStream xml)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			return CollectorCore.saveSklRecord(connection, xml, collector);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// saveSklRecord()

	/**
	 * Streams the rsmove documents for the caller's collector. Only the credentials are needed.
	 */
	@GET
	@Path("rsmove.docs")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response rsDocs(@QueryParam("client") String client, @QueryParam("pswd") String pswd) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			PreparedStatement st = CollectorCore.executeStreamingRsMoveDocs(connection, collector);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// rsDocs()

	/**
	 * Streams the rows of one rsmove document in the requested order. The id and the orderType
	 * integer are both required.
	 */
	@GET
	@Path("rsmove.rows")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response rsRows(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id,
			@QueryParam("orderType") String orderType) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			int order = parseIntNotNull("orderType", orderType);
			PreparedStatement st = CollectorCore.executeStreamingRsMoveRows(connection, collector, id, order);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// rsRows()

	/**
	 * Sets the place on one rsmove row for the caller's collector. Both id and place are required,
	 * and the endpoint answers OK.
	 */
	@GET
	@Path("rsmove.update.row")
	@Produces({ MediaType.TEXT_PLAIN })
	public String updateRowRsMove(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id,
			@QueryParam("place") String place) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			stringNotNull("place", place);
			CollectorCore.updateRsMoveRow(connection, collector, id, place);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// updateRowRsMove()

	/**
	 * Creates a new rsmove document for the caller's collector. The body is whatever string
	 * createRsMoveDoc returns.
	 */
	@GET
	@Path("rsmove.create.doc")
	@Produces({ MediaType.TEXT_PLAIN })
	public String createDocRsMove(@QueryParam("client") String client, @QueryParam("pswd") String pswd) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			return CollectorCore.createRsMoveDoc(connection, collector);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// createDocRsMove()

	/**
	 * Finishes an rsmove document through RsMove.finish rather than CollectorCore. The loaded
	 * Collector is not passed on, so only the id and the connection reach that call.
	 */
	@GET
	@Path("rsmove.finish.doc")
	@Produces({ MediaType.TEXT_PLAIN })
	public String finishDocRsMove(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			RsMove.finish(connection, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// finishDocRsMove()

	/**
	 * Deletes one rsmove document. Unlike finishDocRsMove, this call passes the caller's Collector
	 * along with the id.
	 */
	@GET
	@Path("rsmove.delete.doc")
	@Produces({ MediaType.TEXT_PLAIN })
	public String deleteDocRsMove(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			CollectorCore.deleteRsMoveDoc(connection, collector, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// deleteDocRsMove()

	/**
	 * Saves an rsmove record read from the XML body and returns CollectorCore's string. The
	 * connection is closed in finally after the save.
	 */
	@POST
	@Path("rsmove.record.save")
	@Consumes({ MediaType.APPLICATION_XML })
	@Produces({ MediaType.TEXT_PLAIN })
	public String saveRsMoveRecord(@QueryParam("client") String client, @QueryParam("pswd") String pswd, InputStream xml)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			return CollectorCore.saveRsMoveRecord(connection, xml, collector);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// saveRsMoveRecord()

	/**
	 * Streams sn documents matching an integer filter. For example, snfilter=0 becomes the int 0
	 * before the statement is built.
	 */
	@GET
	@Path("sn.docs")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response snDocs(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("snfilter") String snfilter)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			int r = parseIntNotNull("snfilter", snfilter);
			PreparedStatement st = CollectorCore.executeStreamingSnDocs(connection, collector, r);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// snDocs()

	/**
	 * Streams serial numbers for one document line selected by id, code and pv. All three values
	 * are required.
	 */
	@GET
	@Path("sn.list")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response snList(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id,
			@QueryParam("code") String code, @QueryParam("pv") String pv) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			stringNotNull("code", code);
			stringNotNull("pv", pv);
			PreparedStatement st = CollectorCore.executeStreamingSnList(connection, collector, id, code, pv);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// snList()

	/**
	 * Streams the rows of one sn document in the order given by orderType. This method has the
	 * same shape as sklRows and rsRows.
	 */
	@GET
	@Path("sn.rows")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response snRows(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id,
			@QueryParam("orderType") String orderType) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			int order = parseIntNotNull("orderType", orderType);
			PreparedStatement st = CollectorCore.executeStreamingSnRows(connection, collector, id, order);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// snRows()

	/**
	 * Attaches a serial number and returns the string that attachSn produces. All five of id, doc,
	 * code, pv and sn are required, and they are checked in that order.
	 */
	@GET
	@Path("sn.attach")
	@Produces({ MediaType.TEXT_PLAIN })
	public String snAttach(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id,
			@QueryParam("doc") String doc, @QueryParam("code") String code, @QueryParam("pv") String pv, @QueryParam("sn") String sn)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			stringNotNull("doc", doc);
			stringNotNull("code", code);
			stringNotNull("pv", pv);
			stringNotNull("sn", sn);
			return CollectorCore.attachSn(connection, id, doc, code, pv, sn);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// snAttach()

	/**
	 * Detaches a serial number and returns OK. It needs id, code, pv and sn, but not doc, which
	 * only the attach call takes.
	 */
	@GET
	@Path("sn.detach")
	@Produces({ MediaType.TEXT_PLAIN })
	public String snDetach(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id,
			@QueryParam("code") String code, @QueryParam("pv") String pv, @QueryParam("sn") String sn) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			stringNotNull("code", code);
			stringNotNull("pv", pv);
			stringNotNull("sn", sn);
			CollectorCore.detachSn(connection, id, code, pv, sn);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// snDetach()

	/**
	 * Returns, as plain text, the quantity for an item code in a store. place, batch and the two
	 * dates can narrow the lookup.
	 */
	@GET
	@Path("rs.quantity")
	@Produces({ MediaType.TEXT_PLAIN })
	public String rsQuantity(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("code") String code,
			@QueryParam("store") String store, @QueryParam("place") String place, @QueryParam("batch") String batch,
			@QueryParam("made") String made, @QueryParam("expire") String expire) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("code", code);
			stringNotNull("store", store);
			// Unlike code and store, made and expire get no not-null check. They go through
			// parseDateOnlyCanNull, while place and batch pass through as raw text.
			Date m = parseDateOnlyCanNull("made", made);
			// This Date named e exists only inside the try block, so it does not clash with the
			// Throwable e declared by the catch clause.
			Date e= parseDateOnlyCanNull("expire", expire);
			BigDecimal q= CollectorCore.loadRsQuantity(connection, collector, code, store, place, batch, m, e);
			// toPlainString never uses exponent notation: a value held as 1.5E+3 is sent as 1500,
			// and 0.250 keeps its scale as 0.250. A null quantity would throw NullPointerException
			// here, and the catch handles it like any other failure.
			return q.toPlainString();
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// rsQuantity()

	/**
	 * Streams the head of one kal document, selected by id, using the same connection hand-off as
	 * the list endpoints.
	 */
	@GET
	@Path("kal.head")
	@Produces({ MediaType.TEXT_PLAIN })
	public Response kalHead(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			PreparedStatement st = CollectorCore.executeStreamingKalHead(connection, collector, id);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// kalHead()

	/**
	 * Streams kal documents matching the integer rsfilter. This is the kal counterpart of sklDocs.
	 */
	@GET
	@Path("kal.docs")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response kalDocs(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("rsfilter") String rsfilter)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			int r = parseIntNotNull("rsfilter", rsfilter);
			PreparedStatement st = CollectorCore.executeStreamingKalDocs(connection, collector, r);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// kalDocs()

	/**
	 * Streams the rows of one kal document in the order given by orderType. Both parameters are
	 * required.
	 */
	@GET
	@Path("kal.rows")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response kalRows(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id,
			@QueryParam("orderType") String orderType) throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			int order = parseIntNotNull("orderType", orderType);
			PreparedStatement st = CollectorCore.executeStreamingKalRows(connection, collector, id, order);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// kalRows()

	/**
	 * Serves the kal.records path for one id. As in sklItemPlaces, the Collector is loaded only
	 * for its checks and is not passed on.
	 */
	@GET
	@Path("kal.records")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response kalItemPlaces(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			PreparedStatement st = CollectorCore.executeStreamingKalRecords(connection, id);
			StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, false);
			connection = null;
			return createResponseStreaming(streamingOutput);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// kalItemPlaces()

	/**
	 * Deletes all kal records tied to the id and returns OK. The collector is loaded only as a
	 * gate.
	 */
	@GET
	@Path("kal.records.delete")
	@Produces({ MediaType.TEXT_PLAIN })
	public String deleteKalRecords(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			CollectorCore.deleteKalRecords(connection, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// deleteKalRecords()

	/**
	 * Deletes a single kal record by id and returns OK. It mirrors deleteSklRecord.
	 */
	@GET
	@Path("kal.record.delete")
	@Produces({ MediaType.TEXT_PLAIN })
	public String deleteKalRecord(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			CollectorCore.deleteKalRecord(connection, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// deleteKalRecord()

	/**
	 * Calls unuseKalRecord for one id. Unlike the two delete endpoints above, it passes the
	 * caller's Collector to CollectorCore.
	 */
	@GET
	@Path("kal.record.unuse")
	@Produces({ MediaType.TEXT_PLAIN })
	public String unuseKalRecord(@QueryParam("client") String client, @QueryParam("pswd") String pswd, @QueryParam("id") String id)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			stringNotNull("id", id);
			CollectorCore.unuseKalRecord(connection, collector, id);
			return OK;
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// unuseKalRecord()

	/**
	 * Saves a kal record read from the XML request body and returns CollectorCore's string. The
	 * body stream goes straight to saveKalRecord.
	 */
	@POST
	@Path("kal.record.save")
	@Consumes({ MediaType.APPLICATION_XML })
	@Produces({ MediaType.TEXT_PLAIN })
	public String saveKalRecord(@QueryParam("client") String client, @QueryParam("pswd") String pswd, InputStream xml)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			return CollectorCore.saveKalRecord(connection, xml, collector);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// saveKalRecord()

	/**
	 * Saves a kal head record from the XML body. It follows the same flow as saveKalRecord but
	 * calls saveKalHeadRecord.
	 */
	@POST
	@Path("kal.head.record.save")
	@Consumes({ MediaType.APPLICATION_XML })
	@Produces({ MediaType.TEXT_PLAIN })
	public String saveKalHeadRecord(@QueryParam("client") String client, @QueryParam("pswd") String pswd, InputStream xml)
			throws WebApplicationException {
		// create connection
		SqlConnection connection = null;
		try {
			connection = getConnection();
			Collector collector = clientCollector(client, pswd, connection);
			// do job
			return CollectorCore.saveKalHeadRecord(connection, xml, collector);
		} catch (Throwable e) {
			throw restException(e, connection);
		} finally {
			closeConnenction(connection);
		}
	}// saveKalHeadRecord()

}// CollectorRest
