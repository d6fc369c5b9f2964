package fm.file.manager.model;

import java.io.Serializable;

/**
 * Mutable state for one storage entry or transfer. FileOperationTask reads only isFinished and
 * isFailed from it, to choose between DocumentFile and java.io.File writes.
 */
public class TransferProgress implements Serializable {
    private long done;
    private long total;
    private String name;
    private String path;
    private boolean cancelled = false;
    private boolean paused = false;
    private boolean finished = false;
    private boolean failed = false;

    /**
     * Rounds up: done 1 of total 3 gives 33.3, reported as 34. With total 0, 0/0 is NaN and casts
     * to 0, while a positive done gives Infinity and casts to Integer.MAX_VALUE.
     */
    public int getPercent() {
        return (int) Math.ceil(((double) done / total) * 100);
    }

    public long getDone() {
        return done;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getTotal() {
        return total;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setDone(long done1) {
        done = done1;
    }

    public void setPath(String path1) {
        path = path1;
    }

    public void setName(String s) {
        name = s;
    }

    public void setCancelled(boolean b) {
        cancelled = b;
    }

    public void setPaused(boolean b) {
        paused = b;
    }

    public void setFinished(boolean b) {
        finished = b;
    }

    public void setTotal(long l) {
        total = l;
    }

    public void setFailed(boolean b) {
        failed = b;
    }
}
