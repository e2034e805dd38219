/*
 * Declares a call that opens an okio Sink, executes into an OkHttp Response, and returns another
 * call from retry, each able to throw IOException.
 */
package unnamed;

import java.io.IOException;

import okhttp3.Response;

import okio.Sink;

public interface UploadCall {
    UploadCall retry() throws IOException;

    Sink openSink() throws IOException;

    Response execute() throws IOException;
}
