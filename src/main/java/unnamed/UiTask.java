/*
 * Work handed to the UI thread, chosen by kind: 27 installs a verified update file.
 */
package unnamed;

import java.io.File;

public final class UiTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public UiTask(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 27) ((UpdateInstaller) first).install((File) second);
    }
}
