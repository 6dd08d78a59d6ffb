/*
 * Runs a KataGo analysis process that takes one JSON line per request and answers with one JSON
 * line per response. start launches the process and two threads: one forwards stderr lines to the
 * error stream, and the other parses stdout and routes each reply by id to the subject that
 * doKatagoAnalysis registered in responseSinks. A sink is removed and completed on a reply that is
 * not during search, or it fails with an IOException when stdout ends. Both reader threads destroy
 * the process when their stream ends, and start must run before any request is written.
 */
package net.alromex.katago;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.ReplaySubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;
import lombok.Data;

import net.alromex.protocols.json.analysis.KatagoRequest;
import net.alromex.protocols.json.analysis.KatagoResponse;

public class KataProcess extends AbstractKataService {

    private static final Logger log = Logger.getLogger(KataProcess.class.getName());
    
    /**
     * Shared by callers and the response thread and keyed by request id; a second request with the
     * same id replaces the earlier sink.
     */
    Map<String, ResponseSink> responseSinks = new ConcurrentHashMap<>();
    private ProcessBuilder pb;
    private Process proc;
    private BufferedReader procErr;
    /**
     * Serializes writes so that lines from concurrent requests do not interleave on the process
     * input.
     */
    private Object writeLock = new Object();
    /**
     * Gson by default rejects NaN and infinite floats; this allows them. HTML escaping is off so
     * characters such as < stay literal in the JSON.
     */
    static Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .serializeSpecialFloatingPointValues()
            .create();
    /**
     * Created lazily by getErrorStream; stderr lines read while it is null are dropped, and a
     * BehaviorSubject hands new subscribers only the latest line.
     */
    BehaviorSubject<String> errorObservable;

    @Data
    @AllArgsConstructor
    static class ResponseSink {

        Subject<KatagoResponse> respObservable;
    }

    class CopyReader implements Runnable {

        private BufferedReader copyIn;

        @Override
        public void run() {
            try {
                for (;;) {
                    String line = copyIn.readLine();
                    if (line == null) {
                        return;
                    }
                    if (errorObservable != null) {
                        errorObservable.onNext(line);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                Process p = proc;
                if (p != null) {
                    p.destroy();
                }
                if (errorObservable != null) {
                    errorObservable.onComplete();
                }
                // Cleared after completion, so a later getErrorStream call creates a fresh
                // subject.
                errorObservable = null;
            }

        }

        public CopyReader(BufferedReader copyIn) {
            this.copyIn = copyIn;
        }
    }

    class ProcessResponses implements Runnable {

        private BufferedReader copyIn;

        @Override
        public void run() {
            try {
                for (;;) {
                    String line = copyIn.readLine();
                    if (line == null) {
                        return;
                    }
                    log.log(Level.INFO, "Kata Response {0}", limitLen(line,80));
                    KatagoResponse resp = gson.fromJson(line, KatagoResponse.class);
                    String id = resp.getId();
                    // Responses without an id, such as a general error, or whose id has no sink,
                    // finished or never sent, are dropped.
                    ResponseSink sink = id != null ? responseSinks.get(id) : null;
                    if (sink != null) {
                        Subject<KatagoResponse> obs = sink.getRespObservable();
                        if (!obs.hasComplete()) {
                            obs.onNext(resp);
                            // Partial reports keep the sink open; the reply with isDuringSearch
                            // false is the last one for that id.
                            if (!resp.isDuringSearch()) {
                                responseSinks.remove(id);
                                obs.onComplete();
                            }
                        }
                    }
                    
                }
            } catch (IOException ex) {
                log.log(Level.SEVERE, "Kata Response error", ex);
            } finally {
                Process p = proc;
                if (p != null) {
                    p.destroy();
                }
                // No more replies come, so requests still waiting fail instead of hanging.
                for (String id : responseSinks.keySet()) {
                    ResponseSink sink = responseSinks.remove(id);
                    if (sink != null) {
                        sink.getRespObservable().onError(new IOException("Katago output closed"));
                    }
                }
            }
        }

        public ProcessResponses(BufferedReader copyIn) {
            this.copyIn = copyIn;
        }
    }

    /**
     * Only configures the command with all three streams piped; the process is launched in start.
     */
    public KataProcess(List<String> args) {
        pb = new ProcessBuilder(args);
        pb.redirectInput(ProcessBuilder.Redirect.PIPE);
        pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
        pb.redirectError(ProcessBuilder.Redirect.PIPE);
    }

    @Override
    public void start() throws IOException {
        proc = pb.start();
        procErr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
        new Thread(new CopyReader(procErr)).start();
        new Thread(new ProcessResponses(new BufferedReader(new InputStreamReader(proc.getInputStream())))).start();
    }

    private void write(KatagoRequest request) throws IOException {
        // The trailing newline ends the request line for the process.
        String req = gson.toJson(request) + "\n";
        synchronized (writeLock) {
            proc.getOutputStream().write(req.getBytes());
            proc.getOutputStream().flush();
        }
        
    }

    @Override
    public Observable<KatagoResponse> doKatagoAnalysis(KatagoRequest request) {
        String id = request.getId();
        // A ReplaySubject replays the responses, even after completion, so a caller that subscribes
        // after a fast reply still sees it.
        ReplaySubject<KatagoResponse> respObservable = ReplaySubject.create();
        // The sink is registered before writing, so a reply that arrives at once is not dropped by
        // the response thread.
        responseSinks.put(id, new ResponseSink(respObservable));
        try {
            write(request);
        } catch (IOException|RuntimeException e) {
            log.severe(String.format("Katago write failed for %s", id));
            responseSinks.remove(id);
            respObservable.onError(e);
        }        
        return respObservable;
    }

    public Observable<String> getErrorStream() {
        if (errorObservable == null) {
            errorObservable = BehaviorSubject.create();
        }
        return errorObservable;
    }

    public void terminate() {
        // Clearing proc makes waitTermination and the reader threads' cleanup skip the process.
        if (proc != null) {
            proc.destroy();
            proc = null;
        }
    }

    @Override
    public void waitTermination() {
        // terminate() may already have set proc to null.
        Process p = proc;
        try {
            if (p != null) {
                p.waitFor();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    String limitLen(String txt, int len) {
        // Example with len 80: a 100-character line becomes its first 80 characters plus "...", 83
        // in all. A line of exactly 80 characters also gets "..." appended, because the test is
        // strict.
        if (txt.length() < len) {
            return txt;
        } else {
            return txt.substring(0, len) + "...";
        }
    }

}
