package packet.format;

/**
 * Takes the parsed response to a request sent without waiting.
 */
public interface ResponseHandler {
    int onResponse(AppContext response);
}
