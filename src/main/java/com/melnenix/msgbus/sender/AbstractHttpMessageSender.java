package com.melnenix.msgbus.sender;

import com.melnenix.msgbus.HandlingException;
import com.melnenix.msgbus.JsonMessageSerializer;
import com.melnenix.msgbus.MessagingException;
import com.melnenix.msgbus.intf.MessageHandler;
import com.melnenix.msgbus.intf.MessageSerializer;
import com.melnenix.msgbus.intf.TypeAwareMessageSerializer;
import com.melnenix.msgbus.msg.AbstractMessage;
import com.melnenix.msgbus.msg.HandlingResultMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;

/**
 * Sends messages by HTTP POST on connections from its {@link ConnectionProvider} and hands the
 * answer, a {@link HandlingResultMessage} in the same serializer, to a handler within the same call.
 * <p>
 * The request carries the headers of an {@link HttpRequestHeaderProvider} (this sender or the
 * handler); a body at or above the compression threshold is gzipped with
 * {@code Content-Encoding: gzip}; when signing, the signature of the body as sent is in the
 * {@code X-DSF-MESSAGE-SIGNATURE} header, Base64 encoded.
 * <p>
 * Transport failures and bad answers are {@link MessagingException}s; exceptions from the handler
 * pass through unchanged. A sender is meant for one thread at a time.
 *
 * @param <M> the type of the messages sent
 * @param <R> the type of the answers
 */
public abstract class AbstractHttpMessageSender<M extends AbstractMessage<?>, R extends AbstractMessage<?>>
        implements MessageHandler<R> {

    private ConnectionProvider connectionProvider;
    private MessageSerializer<?> serializer;
    private Logger messageLogger;
    private boolean doLogMessages;
    private boolean doCompress;
    private int compressionThreshold = 512;
    private boolean doSign;
    private PrivateKey privateKey;
    private Signature signature;

    /**
     * Sends a message and hands the answer to the handler.
     *
     * @throws MessagingException if the message could not be sent or the answer not read
     * @throws HandlingException if the message could not be serialized, the handler does not
     *         handle the answer or the handler fails
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void sendMessage(M msg, MessageHandler<R> handler) throws MessagingException, HandlingException {
        // The serializer is null when the client named none.
        MessageSerializer ms = serializer != null ? serializer : new JsonMessageSerializer();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            ms.serialize(msg, buf);
        }
        catch (IOException e) {
            throw new HandlingException("Could not serialize " + msg, e);
        }
        byte[] body = buf.toByteArray();

        URLConnection c = getConnectionProvider().openConnection();
        if (!(c instanceof HttpURLConnection)) {
            throw new MessagingException("Not an HTTP connection: " + c);
        }
        HttpURLConnection con = (HttpURLConnection) c;
        R result;
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", ms.getMimeType());
            // Read after openConnection: the headers may depend on the connection chosen.
            Map<String, String> headers = this instanceof HttpRequestHeaderProvider
                    ? ((HttpRequestHeaderProvider) this).getRequestHeaders()
                    : handler instanceof HttpRequestHeaderProvider
                            ? ((HttpRequestHeaderProvider) handler).getRequestHeaders()
                            : Collections.<String, String>emptyMap();
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getValue() != null) {
                    con.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (doLogMessages && messageLogger != null) {
                messageLogger.info("Sending to [{}] with headers {}: {}", getServerLocation(), headers,
                        new String(body, StandardCharsets.UTF_8));
            }

            if (doCompress && body.length >= compressionThreshold) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(zipped);
                gz.write(body);
                gz.close();
                body = zipped.toByteArray();
                con.setRequestProperty("Content-Encoding", "gzip");
            }
            if (doSign) {
                if (signature == null || privateKey == null) {
                    throw new MessagingException("Signing is on but no signature or private key is set.");
                }
                signature.initSign(privateKey);
                signature.update(body);
                con.setRequestProperty("X-DSF-MESSAGE-SIGNATURE", Base64.getEncoder().encodeToString(signature.sign()));
            }

            con.setFixedLengthStreamingMode(body.length);
            OutputStream out = con.getOutputStream();
            try {
                out.write(body);
            }
            finally {
                out.close();
            }

            int code = con.getResponseCode();
            if (code < 200 || code > 299) {
                // The error body is read and closed so that the connection can be reused.
                InputStream err = con.getErrorStream();
                if (err != null) {
                    try {
                        byte[] skip = new byte[512];
                        while (err.read(skip) >= 0) {
                        }
                    }
                    finally {
                        err.close();
                    }
                }
                throw new MessagingException("HTTP " + code + " " + con.getResponseMessage() + " from [" + getServerLocation() + "]");
            }

            InputStream in = con.getInputStream();
            try {
                if ("gzip".equalsIgnoreCase(con.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                Object answer = ms instanceof TypeAwareMessageSerializer
                        ? ((TypeAwareMessageSerializer) ms).deserialize(in, HandlingResultMessage.class)
                        : ms.deserialize(in);
                if (!(answer instanceof HandlingResultMessage)) {
                    throw new MessagingException("Answer from [" + getServerLocation() + "] is not a result message: " + answer);
                }
                result = (R) answer;
            }
            finally {
                in.close();
            }
            if (doLogMessages && messageLogger != null) {
                messageLogger.info("Answer from [{}]: {}", getServerLocation(), result);
            }
        }
        catch (IOException e) {
            throw new MessagingException("Error sending message [" + msg.getMessageId() + "] to [" + getServerLocation() + "]", e);
        }
        catch (ClassNotFoundException e) {
            throw new MessagingException("Unknown class in answer from [" + getServerLocation() + "]", e);
        }
        catch (GeneralSecurityException e) {
            throw new MessagingException("Could not sign message [" + msg.getMessageId() + "]", e);
        }

        if (!handler.doesHandle(result)) {
            throw new HandlingException("Answer not handled: " + result);
        }
        handler.handle(result);
    }

    /**
     * @return the location messages are sent to, or the provider itself if it cannot tell
     */
    public String getServerLocation() {
        try {
            return getConnectionProvider().getUrlExternalForm();
        }
        catch (RuntimeException e) {
            return String.valueOf(getConnectionProvider());
        }
    }

    public ConnectionProvider getConnectionProvider() {
        return connectionProvider;
    }

    public void setConnectionProvider(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    public void setSerializer(MessageSerializer<?> serializer) {
        this.serializer = serializer;
    }

    /**
     * @param messageLogger the logger that sent messages and answers are logged to
     */
    public void setMessageLogger(Logger messageLogger) {
        this.messageLogger = messageLogger;
    }

    public void setDoLogMessages(boolean doLogMessages) {
        this.doLogMessages = doLogMessages;
    }

    public void setDoCompress(boolean doCompress) {
        this.doCompress = doCompress;
    }

    /**
     * @param compressionThreshold the body size in bytes from which bodies are compressed
     */
    public void setCompressionThreshold(int compressionThreshold) {
        this.compressionThreshold = compressionThreshold;
    }

    public void setDoSign(boolean doSign) {
        this.doSign = doSign;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * @return the signature messages are signed with, null until set
     */
    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }
}
