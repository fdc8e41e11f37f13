/*
 * Provides one process-wide logger that appends text lines to a log file under a temporary folder
 * and writes JSON files under a data folder beside it. The log, debug, warn and error(String)
 * calls all go through log and write only while shouldWriteToFile is true. error with a
 * MessageCode always writes, keeps the message in the shared list and sets hasErrors. getFilename
 * picks the current log file and switches to a new name past the size limit; appends share the
 * instance's monitor with it.
 */
package lorlerix.analysis.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public enum LoggerQueueSingleton {

    INSTANCE;

    private static final  String DATA = "data";
    /**
     * 20 × 1024 × 1024 bytes; a log file larger than this triggers a new file name.
     */
    private static final  int FILE_SIZE_IN_BYTES = 20971520;
    private boolean hasErrors;
    private SimpleDateFormat logNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * hh is the 12-hour field, so 14:05:09 prints as 02:05:09.
     */
    private SimpleDateFormat messagesDateFormat = new SimpleDateFormat("hh:mm:ss");
    /**
     * Root folder for log and data files; it starts from TempPathProvider and can be replaced
     * through setNewTempPath.
     */
    private Path tempLocation = new TempPathProvider().getTempPath();
    private String logName;
    private boolean shouldWriteToFile;
    private List<ViaMessage> messages;

    LoggerQueueSingleton() {
        // A synchronized list: each add and get is locked, but iterating it needs a block
        // synchronized on the list.
        messages = Collections.synchronizedList(new LinkedList<>());
        logName = getNewLogName();
    }
    
    public static LoggerQueueSingleton getInstance() {
        return INSTANCE;
    }

    public List<ViaMessage> getMessages() {
        return messages;
    }

	public boolean isShouldWriteToFile() {
		return shouldWriteToFile;
	}

	public void setShouldWriteToFile(boolean shouldWriteToFile) {
		this.shouldWriteToFile = shouldWriteToFile;
    }

    public void setNewTempPath(Path newTempPath) {
        this.tempLocation = newTempPath;
    }

    public Path getLorlerixPath() {
        return tempLocation;
    }

    public synchronized Path getFilename() {
        // The size is checked before each write. Once the current file exceeds the limit, a new
        // timestamped name is taken and later writes go there; a missing file has length 0 and is
        // kept.
        Path path = Paths.get(getLorlerixPath().toString(), logName);
        long fileSizeBytes = path.toFile().length();
        if (fileSizeBytes > FILE_SIZE_IN_BYTES) {
            logName = getNewLogName();
            path = Paths.get(getLorlerixPath().toString(), logName);
        }

        return path;
    }

    /**
     * The written line is the time prefix, a space and the message's toString; nothing is written
     * while file output is off.
     */
    public void log(String message) {
        if (shouldWriteToFile) {
            ViaMessage viaMessage = new ViaMessage(message);
            String loggedMessage = String.format("%s %s", getCurrentTimePrefix(), viaMessage.toString());
            writeToFile(loggedMessage, getFilename().toAbsolutePath().toString());
        }
    }

    public<T> void infoInNewFile (T obj, String fileName) throws IOException {
        infoInNewFile(obj, fileName, null, false);
    }

    public<T> void infoInNewFile (T obj, String fileName, boolean append) throws IOException {
        infoInNewFile(obj, fileName, null, append);
    }

    public<T> void infoInNewFile(T obj, String fileName, ExclusionStrategy strategy) throws IOException {
        infoInNewFile(obj, fileName, strategy, false);
    }

    public<T> void infoInNewFile(T obj, String fileName, ExclusionStrategy strategy, boolean append) throws IOException {
        writeJsonStream(obj, fileName, strategy, append);
    }

    public void debug(MessageCode messageCode, String displayedToUser, String internalMessage) {
        // Concatenates code, user text and internal text with no separators and logs at debug
        // level, so it also depends on shouldWriteToFile.
        debug(messageCode.toString() + displayedToUser + internalMessage);
    }

    public void error(MessageCode messageCode, String displayedToUser, String internalMessage) {
        ViaMessage viaMessage = new ViaMessage(internalMessage, messageCode, displayedToUser);
        // Unlike log, this writes and records the message even when shouldWriteToFile is false.
        writeToFile(viaMessage.getViaDebugLogFormat(), getFilename().toAbsolutePath().toString());
        messages.add(viaMessage);
        hasErrors = true;
    }

    public boolean hasErrors() {
        return hasErrors;
    }

    public void debug(String error) {
        writeLogs(error, "      debug -> ");
    }

    public void error(String error) {
        writeLogs(error, "      error -> ");
    }

    public void error(String error, Throwable throwable) {
        error(error + "\nError details: " + throwable.getLocalizedMessage());
    }

    public void warn(String error) {
        writeLogs(error, "      warn -> ");
    }

    public void safeLogInfo(Object toGsonify, String logMessage) {
        try
        {
            // Serialization runs on another thread and is abandoned after a minute; task failures,
            // timeouts, interrupts and an OutOfMemoryError are logged rather than thrown.
            runWithTimeout(() -> serializeAndWrite(toGsonify, logMessage));
        } catch (OutOfMemoryError t)
        {
            String msg = logMessage + " : Caught OutOfMemoryError in json serialization: " + t.getMessage();
            log(msg);
        } catch (TimeoutException | ExecutionException t)
        {
            String msg = logMessage + " : Caught TimeoutException in json serialization: " + t.getMessage();
            log(msg);
        } catch (InterruptedException t)
        {
            String msg = logMessage + " : Caught InterruptedException in json serialization: " + t.getMessage();
            log(msg);
        }
    }

    public void safeLogInfo(Object toGsonify, String logMessage, ExclusionStrategy strategy) {
        try
        {
            // Serializes on the calling thread with no time limit; any Throwable is logged rather
            // than thrown.
            String msg = String.format("%s %s", logMessage, gsonify(toGsonify, strategy));
            log(msg);
        } catch (Throwable t)
        {
            String msg = logMessage + " : Caught throwable in json serialization: " + t.getMessage();
            log(msg);
        }
    }

    private String getNewLogName() {
        return "log_" + logNameFormat.format(new Date()) + ".txt";
    }

    private String gsonify(Object toGsonify, ExclusionStrategy strategy) {
        return new GsonBuilder().addSerializationExclusionStrategy(strategy).create().toJson(toGsonify);
    }

    private <T> void writeJsonStream (T obj, String fileName, ExclusionStrategy strategy, boolean append) throws IOException {
        Path logPath = getFilename().toAbsolutePath();
        // Data files go to a data folder beside the current log file, as <log
        // folder>/data/<fileName>, created with its parents when missing.
        Path dataPath = Paths.get(logPath.getParent().toString(), DATA, fileName);
        createFileIfNotExists(dataPath.toFile());

        Gson gson = strategy != null ? new GsonBuilder().addSerializationExclusionStrategy(strategy).create() : new Gson();
        // With append false the file is overwritten. Output is UTF-8 JSON indented by two spaces
        // and serialized by the object's runtime class.
        try (OutputStream out = new FileOutputStream(dataPath.toString(), append)) {
            try(JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))){
                writer.setIndent("  ");
                gson.toJson(obj, obj.getClass(), writer);
            }
        }
    }

    private void writeToFile(String text, String outputFile){
        try {
            File fout = new File(outputFile);
            // The file and its parents are created before taking the lock; the append itself runs
            // under the instance monitor, which getFilename also holds.
            createFileIfNotExists(fout);

            synchronized (this) { // only one thread write to this file at a given time
                try( FileOutputStream fos = new FileOutputStream(fout, true);
                     OutputStreamWriter out = new OutputStreamWriter(fos);
                     BufferedWriter bw = new BufferedWriter(out)
                ) {
                    bw.write(text);
                    bw.newLine();
                }
            }

        } catch (IOException e) {
            // IO failures are printed to stderr and not rethrown to the caller.
            e.printStackTrace();
        }
    }

    private void createFileIfNotExists(File fout) throws IOException {
        if (!fout.exists()) {
            if (fout.getParentFile() != null && !fout.getParentFile().exists()) {
                fout.getParentFile().mkdirs();
            }
            fout.createNewFile();
        }
    }

    private void writeLogs(String message, String prefix) {
        log(prefix + message);
    }

    private void runWithTimeout(Callable<Void> task) throws InterruptedException, ExecutionException, TimeoutException {
        // A new pool is made for each call and shut down afterwards, interrupting any thread still
        // running.
        ExecutorService executor = Executors.newCachedThreadPool();
        Future<Void>future = executor.submit(task);
        try
        {
            // do not wait more than a minute
            future.get(60000, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException timeoutException)
        {
            // On timeout the task is cancelled with interruption before the exception is rethrown.
            future.cancel(true);
            throw timeoutException;
        }
        finally
        {
            executor.shutdownNow();
        }
    }


    private Void serializeAndWrite(Object toGsonify, String logMessage)
    {
        String msg = logMessage + new Gson().toJson(toGsonify);
        log(msg);
        return null;
    }

    /**
     * Synchronized so the shared SimpleDateFormat, which is not thread-safe, is used by one thread
     * at a time.
     */
    private synchronized String getCurrentTimePrefix() {
        return messagesDateFormat.format(new Date());
    }
}
