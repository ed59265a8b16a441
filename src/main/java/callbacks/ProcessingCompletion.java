/*
 * ApiClient.process delivers its parsed or failed response here, on the handler's thread.
 */
package callbacks;

import processingresults.ProcessingResponse;

public interface ProcessingCompletion {
    void onCompleted(ProcessingResponse response);
}
