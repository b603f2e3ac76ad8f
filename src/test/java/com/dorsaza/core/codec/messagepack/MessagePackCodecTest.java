/*
 * Sends invoke and result messages through one MessagePackTransportMessageCodecFactory, encoder
 * straight into decoder, and checks that every field comes back equal. The invoke test sends all
 * of VALUES as parameters, while the result test sends each value on its own. The last test
 * expects an attachment whose value is null to be dropped, both by MessagePackRemoteInvokeMessage
 * and by the JSON decoder.
 */
package com.dorsaza.core.codec.messagepack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorsaza.core.codec.messagepack.messages.MessagePackRemoteInvokeMessage;
import com.dorsaza.core.codec.messagepack.messages.ParameterItem;
import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;
import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.transport.codec.implementation.JsonTransportMessageDecoder;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/**
 * Messages through the framework's MessagePack encoder and decoder, with each value type a call
 * carries; the JSON decoder's handling of attachments alongside.
 */
class MessagePackCodecTest {
    /**
     * One value per kind a call can carry, including a long past the int range (1L << 40 =
     * 1099511627776) and Gson object and array trees. Map equality after decoding also checks
     * number types, since Integer 42 never equals Long 42.
     */
    static final Map<String, Object> VALUES = Map.of("text", "bob", "flag", true, "int", 42, "long", 1L << 40,
            "double", 2.5, "object", JsonParser.parseString("{\"a\":[1,2]}").getAsJsonObject(),
            "array", JsonParser.parseString("[\"x\",{\"b\":false}]").getAsJsonArray());

    /**
     * A fresh factory per call, whose encoded bytes go straight to its own decoder with no socket
     * between.
     */
    static TransportMessage roundTrip(TransportMessage message) throws Exception {
        MessagePackTransportMessageCodecFactory codec = new MessagePackTransportMessageCodecFactory();
        return codec.GetDecoder().Decode(codec.GetEncoder().encode(message));
    }

    @Test
    void invokeMessageReadsBackAsWritten() throws Exception {
        RemoteInvokeMessage message = new RemoteInvokeMessage();
        message.ServiceId = "IDemo1TestService.Say_name";
        // Map.of is immutable, so the parameters get a HashMap copy of their own.
        message.Parameters = new HashMap<>(VALUES);
        message.Attachments = new ConcurrentHashMap<>(Map.of("RemoteAddress", "127.0.0.1:9981"));
        message.DecodeJOject = true;

        TransportMessage decoded = roundTrip(TransportMessage.createInvokeMessage(message));
        RemoteInvokeMessage content = decoded.getContent();
        assertEquals("IDemo1TestService.Say_name", content.ServiceId);
        assertEquals(VALUES, content.Parameters);
        assertEquals(Map.of("RemoteAddress", "127.0.0.1:9981"), content.Attachments);
        assertEquals(true, content.DecodeJOject);
    }

    @Test
    void resultMessageReadsBackAsWritten() throws Exception {
        // Each value travels alone as the result of a message with id "7", so a failure points at
        // one value kind.
        for (Object value : List.copyOf(VALUES.values())) {
            RemoteInvokeResultMessage result = new RemoteInvokeResultMessage();
            result.Result = value;
            TransportMessage decoded = roundTrip(TransportMessage.createInvokeResultMessage("7", result));
            assertEquals("7", decoded.Id);
            assertEquals(value, ((RemoteInvokeResultMessage) decoded.getContent()).Result);
        }
    }

    @Test
    void anAttachmentWithoutValueIsLeftOut() throws Exception {
        MessagePackRemoteInvokeMessage message = new MessagePackRemoteInvokeMessage();
        // The first attachment's value is null, so only "lang" may reach the converted message.
        message.Attachments = new ParameterItem[]{new ParameterItem(new AbstractMap.SimpleEntry<String, Object>("none", null)),
                new ParameterItem(new AbstractMap.SimpleEntry<String, Object>("lang", "j"))};
        assertEquals(Map.of("lang", "j"), message.GetRemoteInvokeMessage().Attachments);

        // The same input as JSON, where "none" is an explicit null inside Attachments.
        String json = "{\"Id\":\"1\",\"ContentType\":\"RemoteInvokeMessage\",\"Content\":{\"ServiceId\":\"IDemo1TestService.Say_name\","
                + "\"Attachments\":{\"none\":null,\"lang\":\"j\"}}}";
        RemoteInvokeMessage decoded = new JsonTransportMessageDecoder().Decode(json.getBytes(StandardCharsets.UTF_8)).getContent();
        assertEquals(Map.of("lang", "j"), decoded.Attachments);
    }
}
