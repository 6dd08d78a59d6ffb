package net.alromex.katago;

import java.io.IOException;

/**
 * KataGo analysis engine that is started and runs until it ends.
 */
public abstract class AbstractKataService extends AbstractKata {
    public abstract void start() throws IOException;

    public abstract void waitTermination();
}
