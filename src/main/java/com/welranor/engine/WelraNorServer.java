package com.welranor.engine;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Hashtable;

import static com.welranor.engine.WelraNorLibrary.QWelraNorWriteLog;

// SERVER  When the local wi-fi is on, this runs a small web server that serves files below the root
// directory, redirecting mp3 and mp4 requests to wherever the media file is actually stored.
public class WelraNorServer implements Runnable {

    /**
     * Maps an extension including its dot, as returned by getExtension, to the Content-Type value;
     * lookups are case-sensitive, so ".MP3" finds no entry, and ".mp4" is absent, so both go out
     * as application/octet-stream.
     */
    private static final Hashtable<String, String> MIME_TYPES = new Hashtable<String, String>() {
        private static final long serialVersionUID = 1;

        {
            put(".gif", "image/gif");
            put(".jpg", "image/jpeg");
            put(".jpeg", "image/jpeg");
            put(".png", "image/png");
            put(".html", "text/html");
            put(".htm", "text/html");
            put(".txt", "text/plain");
            put(".mp3", "audio/mp3");
            put(".wav", "audio/wav");
        }
    };

    /**
     * Counts connections currently being handled; every RequestThread increments it on entry and
     * decrements it in its finally block, and all three methods share the instance lock so
     * concurrent threads see a consistent count.
     */
    public class ClientCounter {

        private int counter = 0;

        public synchronized void increment() {
            counter++;
            updateMainActivity();
        }

        public synchronized void decrement() {
            counter--;
            updateMainActivity();
        }

        public synchronized int value() {
            return counter;
        }

        /**
         * Posts the activity's updateAboutDialog runnable to the UI thread, since request threads
         * cannot touch views directly; does nothing until mainActivity is assigned.
         */
        private void updateMainActivity() {
            if (mainActivity != null) {
                mainActivity.runOnUiThread(mainActivity.updateAboutDialog);
            }
        }

    }

    private final String TAG = "WelraNor";

    private final File _rootDir;      // read only data
    private final int _port;          // the port local server listens on
    private final Thread _thread;     // the running thread
    public final ClientCounter clientCounter = new ClientCounter();
    // flag to quit the thread running server
    private boolean _quit;
    // the server itself
    private ServerSocket _server;

    // flag the thread is running
    private boolean _running;
    // parent context
    private final Context parentContext;
    // pointer to main activity, which has some Java helper code
    public WelraNorActivity mainActivity = null;
    // IP address of server
    private int _address;
    // string decription of IP address - exported for use by main activity
    public String serverAddressString;

    /**
     * Creates the single worker thread up front without starting it; _quit begins true, so run
     * would leave its loop at once if the thread ran before start clears it.
     */
    public WelraNorServer(Context parentcontext, File rootdir, int port) {
        WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorServer SERVER constructed");
        parentContext = parentcontext;
        _rootDir = rootdir;
        _port = port;
        _running = false;
        _quit = true;
        serverAddressString = "not started";
        _thread = new Thread(this);
    }

    // this code is called to "fix" the location of mp3 and mp4 files, which may be stored
    // somewhere other than the requested path
    String fixMediaFileLocation(String requestedFile) {
        // Searching back from the final character finds the last slash; a name with no slash, or
        // with only a leading slash at index 0, is returned unchanged.
        int slashIndex = requestedFile.lastIndexOf('/', requestedFile.length() - 1);
        String fixedFileName = requestedFile;
        // mainActivity is dereferenced before any check, so it must be assigned before any file
        // request reaches this method.
        String welraNorDescription = mainActivity.getLocalWelraNorDescription();
        // The second entry of this array is used as the storage root whenever the description is
        // not "internal".
        File[] externalStorage = ContextCompat.getExternalFilesDirs(parentContext, null);

        if (slashIndex > 0) {
            // directLocalFile is where the app's own storage would hold the mp3 or mp4 resource,
            // slashIndexedLocalFile is where that resource would be in public storage
            File directLocalFile = null;
            File slashIndexedLocalFile = null;
            File requestedLocalFile = null;
            String fileToServe = null;
            // For "/root/lesson/a.mp3" this gives "a.mp3", which is then looked up by name alone
            // in the Music or Movies folders.
            String justTheFileName = fixedFileName.substring(slashIndex + 1);
            if (justTheFileName.endsWith(".mp3")) {
                if (welraNorDescription.equals("internal")) {
                    directLocalFile = new File(parentContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC), justTheFileName);
                    slashIndexedLocalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), justTheFileName);
                } else {
                    directLocalFile = new File(externalStorage[1], "/Music/" + justTheFileName);
                    slashIndexedLocalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), justTheFileName);
                }
            } else if (justTheFileName.endsWith(".mp4")) {
                if (welraNorDescription.equals("internal")) {
                    directLocalFile = new File(parentContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES), justTheFileName);
                    slashIndexedLocalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), justTheFileName);
                } else {
                    directLocalFile = new File(externalStorage[1], "/Movies/" + justTheFileName);
                    slashIndexedLocalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), justTheFileName);
                }
            } else {
                // there are a lot of media requests which we don't have to fix, for example png gif jpg etc.
                return fixedFileName;
            }
            requestedLocalFile = new File(requestedFile);
            //if we have external public (slashIndexedLocalFile) file served it anyway
            if (slashIndexedLocalFile.canRead()) {
                QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA override with file " + slashIndexedLocalFile.toString());
                fileToServe = slashIndexedLocalFile.toString();
            } else {
                Log.d("NewP2P", String.valueOf(directLocalFile));
                Log.d("NewP2P", String.valueOf(directLocalFile.canRead()));

                // A small requested file wins only when no app-storage copy can be read; a
                // requested file at or below the minimum size, with a readable app-storage copy,
                // falls through to that copy instead.
                if (requestedLocalFile.canRead() && ((requestedLocalFile.length() > WelraNorLibrary.kMinimumMediaFileSize) || !directLocalFile.canRead())) {
                    if (requestedLocalFile.length() > WelraNorLibrary.kMinimumMediaFileSize) {
                        QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA have updated file " + requestedLocalFile.toString());
                    } else {
                        QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA only have file " + requestedLocalFile.toString());
                    }
                    fileToServe = requestedLocalFile.toString();
                } else if (directLocalFile.canRead()) {
                    QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA already have file " + directLocalFile.toString());
                    fileToServe = directLocalFile.toString();
                } else {
                    QWelraNorWriteLog(3, "fixMediaFileLocation: MEDIA don't see file " + directLocalFile.toString() + " or " + requestedLocalFile.toString());
                    // the desired file does not exist, but we can still return a "fixed" name
                    // so the various error paths make sure the user sees an error
                    fileToServe = directLocalFile.toString();
                }
            }

            fixedFileName = fileToServe;

        } else {
            QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA not touching " + requestedFile);
        }
        return fixedFileName;
    }

    private String getLocalAddress() {
        // _address stays zero until start reads a nonzero value, and zero is reported as "wifi
        // off".
        if (_address == 0) {
            return "wifi off";
        }
        return (_address & 0xff) + "." + ((_address >> 8) & 0xff) + "."
                + ((_address >> 16) & 0xff) + "."
                + ((_address >> 24) & 0xff);
    }

    /**
     * Picks the largest binary unit the value strictly exceeds and formats it with grouping and up
     * to two decimals: 1536 gives "1.5KB", while exactly 1024 stays "1,024 bytes".
     */
    String calculateSpaceDescription(long available) {
        double space = available;
        double quotient;
        // the DecimalFormats are not saved - because they are not thread safe
        DecimalFormat gbFmt = new DecimalFormat("###,###.##");
        if (space > 1024 * 1024 * 1024) {   // look for numbers over one gigabyte
            quotient = space / (1024.0 * 1024.0 * 1024.0);
            return gbFmt.format(quotient) + "GB";
        } else if (space > 1024 * 1024) {   // numbers over one megabyte
            quotient = space / (1024.0 * 1024.0);
            return gbFmt.format(quotient) + "MB";
        } else if (space > 1024) {   // numbers over one kilobyte
            quotient = space / (1024.0);
            return gbFmt.format(quotient) + "KB";
        } else {
            return gbFmt.format(space) + " bytes";
        }
    }

    /**
     * Returns the text from the last dot, so "a.mp3" gives ".mp3"; a name without a dot yields "",
     * which has no MIME entry.
     */
    private static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf(".");
        return (dot >= 0) ? name.substring(dot) : "";
    }

    @Override
    public void run() {
        _running = true;
        try {
            // Binds to _port on all interfaces; a bind failure goes to the catch and reports "wifi
            // off".
            _server = new ServerSocket(_port);
            while (_server != null && !_quit) {
                // accept blocks until a client connects or stop closes _server; the close makes
                // accept throw, so a normal stop usually ends in the catch below rather than after
                // the loop.
                Socket socket = _server.accept();
                // Each connection gets its own thread, so a slow client does not hold up the
                // accept loop.
                new RequestThread(socket, clientCounter).start();
            }
            QWelraNorWriteLog(4, "WelraNorServer.run SERVER stopped");
            serverAddressString = "stopped";
        } catch (Exception e) {
            QWelraNorWriteLog(3, "WelraNorServer.run SERVER stopped: " + e.toString());
            serverAddressString = "wifi off";
        }
        // Cleared on both exit paths so isRunning reports false once the loop has ended.
        _running = false;
    }

    public void stop() {
        // Closing the socket is what wakes the blocked accept; setting _quit alone would leave the
        // thread waiting for the next client.
        if (_running == true) {
            _quit = true;
            if (_server != null) {
                try {
                    _server.close();
                } catch (Exception e) {
                    QWelraNorWriteLog(3, "WelraNorServer.stop SERVER FAILED " + e.toString());
                }
            }
            QWelraNorWriteLog(4, "WelraNorServer SERVER running thread told to quit");
        }
        // wait for the server thread to end
        try {
            // Waits at most five seconds; join on a thread that was never started returns
            // immediately, so stop returns promptly even when start was never called.
            _thread.join(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        QWelraNorWriteLog(4, "WelraNorServer SERVER has quit");
    }

    public void start() {
        QWelraNorWriteLog(4, "WelraNorServer SERVER told to start");
        try {
            // Only the address string depends on this lookup; a failure here still lets the server
            // thread start.
            WifiManager wifiManager = (WifiManager) parentContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            _address = wifiInfo.getIpAddress();
            serverAddressString = getLocalAddress();
            QWelraNorWriteLog(4, "WelraNorServer.start SERVER starting at " + serverAddressString + ":" + _port);
        } catch (Exception e) {
            QWelraNorWriteLog(3, "WelraNorServer.start SERVER FAILED " + e.toString());
            serverAddressString = "wifi off";
        }
        _quit = false;
        // Set here as well as in run so isRunning is true as soon as start returns, before the new
        // thread is scheduled.
        _running = true;
        // _thread was created once in the constructor and a Thread can be started only once, so
        // start may be called at most once per instance.
        _thread.start();
    }

    public boolean isRunning() {
        return _running;
    }

    class RequestThread extends Thread {
        private final Socket _socket;
        private final ClientCounter _counter;

        public RequestThread(Socket socket, ClientCounter counter) {
            _socket = socket;
            _counter = counter;
        }

        /**
         * Writes the status line and headers in one call; a contentLength of -1 leaves out
         * Content-Length, so the client reads until the connection closes, and the blank line ends
         * the header block.
         */
        private void sendHeader(BufferedOutputStream out, int code, String contentType, long contentLength, long lastModified) throws IOException {
            QWelraNorWriteLog(4, "RequestThread.sendHeader SERVER " + contentType + " " + contentLength + " bytes");
            out.write(("HTTP/1.0 " + code + " OK\r\n"
                    + "Date: " + new Date().toString() + "\r\n"
                    + "Server: JibbleWebServer/1.0\r\n"
                    + "Content-Type: " + contentType + "\r\n"
					+ "Expires: Thu, 07 Jun 2012 22:00:00 GMT\r\n"
                    + ((contentLength != -1) ? "Content-Length: " + contentLength + "\r\n" : "")
                    + "Last-modified: " + new Date(lastModified).toString()
                    + "\r\n\r\n").getBytes());
        }

        /**
         * Sends a short HTML body with its length, then closes the stream, which also closes the
         * socket, so nothing can be written after it.
         */
        private void sendError(BufferedOutputStream out, int code, String message) throws IOException {
            QWelraNorWriteLog(4, "RequestThread.sendError SERVER " + message);
            message = message + "<hr>WelraNor";
            sendHeader(out, code, "text/html", message.length(), System.currentTimeMillis());
            out.write(message.getBytes());
            out.flush();
            out.close();
        }

        public void run() {
            try {
                _counter.increment();
                // The thirty-second read timeout makes a client that never sends its request line
                // raise an IOException instead of holding the thread and the count indefinitely.
                _socket.setSoTimeout(30000);
                BufferedReader in = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
                BufferedOutputStream out = new BufferedOutputStream(_socket.getOutputStream());
                // Only the first line is read; any request headers that follow are ignored.
                String request = in.readLine();
                if (request != null && request.startsWith("GET ")
                        && (request.endsWith(" HTTP/1.0") || request.endsWith("HTTP/1.1"))) {
                    // Remove the "GET " and the trailing " HTTP/1.0" (or variation thereof).
                    String filename = request.substring(4, request.length() - 9);
                    // Decoding comes before canonicalising, so encoded and literal ".." segments
                    // are both resolved before the root check. For example, "/a/../../x" ends up
                    // outside the root and is refused, and so does a sibling folder whose name
                    // merely begins with the root's name.
                    File file = new File(_rootDir, URLDecoder.decode(filename, "UTF-8")).getCanonicalFile();
                    if (file.isDirectory()) {
                        // Check to see if there is an index file in the directory.
                        File indexFile = new File(file, "index.html");
                        if (indexFile.exists() && !indexFile.isDirectory()) {
                            file = indexFile;
                            QWelraNorWriteLog(4, "RequestThread.run SERVER index " + request);
                        }
                    }
					// inside the inner sanity check, the variable file can change.
                    if (!file.toPath().startsWith(_rootDir.toPath())) {
                        // Uh-oh, it looks like some lamer is trying to take a sneaky peek somewhere they shouldn't!
                        QWelraNorWriteLog(4, "RequestThread.run SERVER refused " + request);
                        sendError(out, 403, "Permission Denied.");
                    } else if (!file.exists()) {
                        // 404 - file not found.
                        QWelraNorWriteLog(4, "RequestThread.run SERVER not found " + request);
                        sendError(out, 404, "File Not Found.");
					} else {
                        if (file.isDirectory()) {
                            QWelraNorWriteLog(4, "RequestThread.run SERVER directory " + request);
                            // Appending the slash makes each href the request path plus the child
                            // name, so "/docs" lists "a.txt" as "/docs/a.txt".
                            if (!filename.endsWith("/")) {
                                filename = filename + "/";
                            }
                            File[] listFiles = file.listFiles();
                            // The listing's length is unknown before it is written, so -1 leaves
                            // out Content-Length.
                            sendHeader(out, 200, "text/html", -1, System.currentTimeMillis());
                            String htmlPath = TextUtils.htmlEncode(filename);
                            String title = "Index of " + htmlPath;
                            out.write(("<html><head><title>" + title + "</title></head><body>"
                                    + "<h3>Index of " + htmlPath + "</h3><p>\n").getBytes());
                            for (File child : listFiles) {
                                // Names are HTML-encoded so characters such as < or & in a file
                                // name cannot break the markup.
                                String name = TextUtils.htmlEncode(child.getName());
                                String fileSize = " - " + calculateSpaceDescription(child.length());
                                if (child.isDirectory()) {
                                    // Directories show <DIR> instead of a size.
                                    fileSize = "&lt;DIR&gt;";
                                }
                                out.write(("<a href=\"" + htmlPath + name + "\">" + name
                                        + "</a> " + fileSize + "<br>\n").getBytes());
                            }
                            out.write(("</p><hr><p>DynEd</p>" + "</body><html>").getBytes());
                        } else {
                            // serve the media file from wherever it is actually stored
                            file = new File(fixMediaFileLocation(file.toString()));
                            QWelraNorWriteLog(4, "RequestThread.run SERVER file " + request);
                            InputStream inputStream = null;
                            try {
                                inputStream = new BufferedInputStream(new FileInputStream(file));
                                // The type comes from the file actually chosen, so a redirected
                                // mp3 still gets audio/mp3.
                                String contentType = MIME_TYPES.get(getExtension(file));
                                // Content-Length and Last-modified also describe the file actually
                                // opened.
                                sendHeader(out, 200, (contentType == null) ? "application/octet-stream" : contentType, file.length(), file.lastModified());
                                byte[] buffer = new byte[WelraNorLibrary.kNetworkBufferSize];
                                int bytesRead;
                                // read returns -1 only at end of stream, so a zero-length read
                                // simply loops again.
                                while ((bytesRead = inputStream.read(buffer)) >= 0) {
                                    out.write(buffer, 0, bytesRead);
                                }
                                inputStream.close();
                                // Clearing the reference tells the finally block the stream is
                                // already closed; it then only closes streams left open by an
                                // exception.
                                inputStream = null;
                            } finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                    // Ends the response for the directory-listing and file branches.
                    out.flush();
                    out.close();
                } else {
                    QWelraNorWriteLog(4, "RequestThread.run SERVER invalid method " + request);
                    // Anything other than a GET line ending in an HTTP version, including a
                    // connection that closes before sending a line, gets status 500.
                    sendError(out, 500, "Invalid Method.");
                }
            } catch (IOException e) {
                // IO errors, including the read timeout and a client that disconnects
                // mid-transfer, are only logged.
                QWelraNorWriteLog(4, "RequestThread.run SERVER FAILED " + e.toString());
            } finally {
                // Balances the increment and closes the connection even when the request fails.
                _counter.decrement();
                try {
                    _socket.close();
                } catch (IOException e) {
                }
            }
        }

    }

}
