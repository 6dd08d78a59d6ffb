/*
 * Base for KataGo analysis back ends. A subclass supplies doKatagoAnalysis, which returns a
 * response stream for one request. closeRequest and doKatagoAnalysisFut are built only on that
 * method.
 */
package net.alromex.katago;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import net.alromex.protocols.json.analysis.KatagoRequest;
import net.alromex.protocols.json.analysis.KatagoResponse;

public abstract class AbstractKata {
    public abstract Observable<KatagoResponse> doKatagoAnalysis(KatagoRequest req);

    public void closeRequest(String id) {
        KatagoRequest req = KatagoRequest.builder().id("terminate-" + id).action("terminate").terminateId(id).build();
        doKatagoAnalysis(req);
    }
    
    public Future<KatagoResponse> doKatagoAnalysisFut(KatagoRequest req) throws IOException {
        CompletableFuture<KatagoResponse> result = new CompletableFuture<>();
        Observable<KatagoResponse> obs = doKatagoAnalysis(req);
        // A CompletableFuture keeps only its first completion, so the future holds the first
        // response, even a partial one; a stream that completes without items leaves it
        // unfinished.
        obs.subscribe(next->result.complete(next), error->result.completeExceptionally(error));
        return result;
    }
}
