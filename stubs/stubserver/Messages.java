// Stand-in for the program's server: the message center (threads and the inbox of message rooms),
// the message rooms with a provider, the health assistant (with its live agent) and the voice chat.
// It starts from data/messages.json; messages sent while it runs are kept in memory, come back in
// the next fetch of their room and page by last_message_id. The health assistant's answer is worked
// out from the symptoms the member names in the message; the voice chat's answer goes out the same
// way, a sentence per poll of the chat's polling; asking it for a nurse starts a live chat, whose
// answers carry its live_chat_context until the chat's exit action ends it. The inbox comes in
// pages of INBOX_PAGE rooms; a thread is answered from the reply screen. The care team's chat
// (QuickBloxViewController) is a room of the inbox that opens as a modal: QuickBlox's chat service
// can't be had here, so its messages are stored and sent live as a room's are; a chat the care
// team ended is marked chatSessionIsClosed.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Messages {

    /** Messages of a room sent in one page. */
    static final int PAGE = 5;
    /** Rooms of the inbox sent in one page. */
    static final int INBOX_PAGE = 3;
    private static final long ASSISTANT_ID = 9900;
    private static final String SUBSCRIBE_KEY = "sub-stand-in";

    /** PubNub's stand-in: a message sent in a room goes out on the room's channel. */
    final PubNubRelay pubNub = new PubNubRelay();

    private static final class Room {
        long id;
        String title;
        String subtitle;
        boolean read;
        boolean assistant;
        boolean careChat;
        boolean closed;
        final List<Map<String, Object>> participants = new ArrayList<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    private static final class Box {
        final List<Map<String, Object>> threads = new ArrayList<>();
        final List<Room> rooms = new ArrayList<>();
    }

    private final Map<String, Object> seed;
    private final Function<MemberStore.Member, List<Map<String, Object>>> memberScreens;
    private final Map<Long, Box> boxes = new HashMap<>();
    private long nextMessageId = 1000;

    Messages(Path dataDir, Function<MemberStore.Member, List<Map<String, Object>>> memberScreens) throws IOException {
        seed = Json.parseObject(new String(Files.readAllBytes(dataDir.resolve("messages.json")), StandardCharsets.UTF_8));
        this.memberScreens = memberScreens;
    }

    // ---------------------------------------------------------------------------------------
    // The message center

    /** The message center with the member's threads and rooms; with open, the step to show it. */
    synchronized Map<String, Object> center(MemberStore.Member member, boolean open) {
        Box box = box(member);
        List<Object> threads = new ArrayList<>();
        for (Map<String, Object> thread : box.threads) {
            List<?> messages = (List<?>) thread.get("messages");
            Map<String, Object> last = message(messages.get(messages.size() - 1));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("message_id", thread.get("message_id"));
            row.put("subject", thread.get("subject"));
            row.put("latest_message", last.get("body"));
            row.put("updated_at_clean", last.get("updated_at").toString().substring(0, 10));
            row.put("num_threads", messages.size());
            row.put("viewed", Boolean.TRUE.equals(thread.get("viewed")));
            row.put("runAction", StubServer.action("url", "screens/message_center/thread_details"));
            threads.add(row);
        }
        Map<String, Object> page = inboxPage(box, 0);
        // an empty list is sent as the one placeholder row the message center knows
        if (threads.isEmpty()) {
            Map<String, Object> none = new LinkedHashMap<>();
            none.put("message_id", null);
            none.put("subject", "YOU HAVE NO MESSAGES");
            threads.add(none);
        }
        if (((List<?>) page.get("message_rooms")).isEmpty()) {
            page.put("message_rooms", List.of(Map.of("title", "YOU HAVE NO MESSAGES")));
        }
        Map<String, Object> screen = screen(member, "MessageCenter");
        screenData(screen).put("threads_list", threads);
        screenData(screen).put("my_inbox", page.get("message_rooms"));
        if (page.containsKey("pagination")) {
            screenData(screen).put("pagination", page.get("pagination"));
        }
        return StubServer.answer(screen, open);
    }

    /** The inbox's page after the room last_message_room_id (the message center's fetch_action). */
    synchronized Map<String, Object> olderRooms(MemberStore.Member member, String lastRoomId) throws StubServer.Failure {
        List<Room> inbox = inbox(box(member));
        for (int i = 0; i < inbox.size(); i++) {
            if (String.valueOf(inbox.get(i).id).equals(lastRoomId)) {
                return inboxPage(box(member), i + 1);
            }
        }
        throw new StubServer.Failure(404, 5, "Record not found.");
    }

    /** The inbox's rooms from start as message_rooms, with the pagination of the next page when there is one. */
    private static Map<String, Object> inboxPage(Box box, int start) {
        List<Room> inbox = inbox(box);
        int end = Math.min(inbox.size(), start + INBOX_PAGE);
        List<Object> rows = new ArrayList<>();
        for (Room room : inbox.subList(start, end)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("message_room_id", room.id);
            row.put("title", room.title);
            row.put("subtitle", room.subtitle);
            row.put("updated_at", room.messages.isEmpty() ? "" : room.messages.get(room.messages.size() - 1).get("sent_at").toString().substring(0, 10));
            row.put("read", room.read);
            row.put("url_request_data", Map.of("message_room_id", room.id));
            row.put("runAction", StubServer.action("url", room.careChat ? "screens/care_chat" : "screens/message_rooms/show"));
            rows.add(row);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("message_rooms", rows);
        if (end < inbox.size()) {
            page.put("pagination", Map.of("last_message_room_id", inbox.get(end - 1).id));
        }
        return page;
    }

    private static List<Room> inbox(Box box) {
        List<Room> inbox = new ArrayList<>();
        for (Room room : box.rooms) {
            if (!room.assistant) {
                inbox.add(room);
            }
        }
        return inbox;
    }

    /** One thread's messages (the row's selectedData names it); the thread is read from now on. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> threadDetails(MemberStore.Member member, String messageId)
            throws StubServer.Failure {
        for (Map<String, Object> thread : box(member).threads) {
            if (thread.get("message_id").toString().equals(messageId)) {
                thread.put("viewed", true);
                Map<String, Object> reply = screen(member, "MessageCenterReply");
                reply.put("title", "Re: " + thread.get("subject"));
                for (Object field : (List<Object>) reply.get("fields")) { // the send button names the thread
                    Map<String, Object> action = (Map<String, Object>) ((Map<String, Object>) field).get("action");
                    if (action != null) {
                        action.put("data", Map.of("message_id", thread.get("message_id")));
                    }
                }
                return Map.of("screens", List.of(threadScreen(member, thread), reply),
                        "actions", List.of(StubServer.action("screen", "MessageCenterDetail")));
            }
        }
        throw new StubServer.Failure(404, 5, "Record not found.");
    }

    /** The member's reply is added to the thread; the thread's screen comes back and the reply closes. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> reply(MemberStore.Member member, String messageId, String text)
            throws StubServer.Failure {
        if (text.trim().isEmpty()) {
            throw new StubServer.Failure(422, 2, "Please write a message.");
        }
        for (Map<String, Object> thread : box(member).threads) {
            if (thread.get("message_id").toString().equals(messageId)) {
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("sender_name", member.firstName + " " + member.lastName);
                message.put("body", text.trim());
                message.put("updated_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString().replace("Z", "+0000"));
                ((List<Object>) thread.get("messages")).add(message);
                return Map.of("screens", List.of(threadScreen(member, thread)), "actions", List.of(StubServer.action("dismiss", "")));
            }
        }
        throw new StubServer.Failure(404, 5, "Record not found.");
    }

    /** A thread's screen: its messages, and the header's Reply, which opens the reply screen. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> threadScreen(MemberStore.Member member, Map<String, Object> thread) {
        Map<String, Object> screen = screen(member, "MessageCenterDetail");
        screen.put("title", thread.get("subject"));
        screenData(screen).put("thread_details", Json.copy(thread.get("messages")));
        Map<String, Object> header = (Map<String, Object>) ((List<Object>) screen.get("fields")).get(0);
        header.put("title", thread.get("subject"));
        header.put("text", "From " + message(((List<?>) thread.get("messages")).get(0)).get("sender_name"));
        return screen;
    }

    // ---------------------------------------------------------------------------------------
    // Message rooms

    /** The care team's chat, as a modal: open, or marked closed once the care team ended it. */
    synchronized Map<String, Object> careChat(MemberStore.Member member, String roomId) throws StubServer.Failure {
        Room room = room(member, roomId);
        if (!room.careChat) {
            throw new StubServer.Failure(404, 5, "Record not found.");
        }
        room.read = true;
        Map<String, Object> screen = roomScreen(member, room, "CareChat");
        screenData(screen).put("chatSessionIsClosed", room.closed);
        return Map.of("screens", List.of(screen), "actions", List.of(StubServer.action("modal_screen", "CareChat")));
    }

    /** A room with its newest page of messages; the room is read from now on. */
    synchronized Map<String, Object> showRoom(MemberStore.Member member, String roomId) throws StubServer.Failure {
        Room room = room(member, roomId);
        room.read = true;
        return StubServer.answer(roomScreen(member, room, "MessageRoom"), true);
    }

    /**
     * Stores the member's message (with its attachment, if any) in the room and answers with its
     * bubble; an empty one is refused.
     */
    synchronized Map<String, Object> send(MemberStore.Member member, String roomId, String body,
            Map<String, Object> attachment) throws StubServer.Failure {
        Room room = room(member, roomId);
        if (room.closed) {
            throw new StubServer.Failure(422, 2, "This chat is closed.");
        }
        if (body.trim().isEmpty() && attachment == null) {
            throw new StubServer.Failure(422, 2, "Please write a message.");
        }
        Map<String, Object> message = add(room, member.memberId, body.trim());
        if (attachment != null) {
            message.put("attachments", List.of(attachment));
        }
        pubNub.publish(SUBSCRIBE_KEY, "message_room_" + room.id, Base64.getEncoder().encodeToString(
                (room.id + ":" + message.get("id")).getBytes(StandardCharsets.UTF_8)), String.valueOf(member.memberId));
        return bubble(message, member);
    }

    /** A message published on a room's channel ("room id:message id", in Base64), as that room's bubble. */
    synchronized Map<String, Object> decrypt(MemberStore.Member member, String encrypted) throws StubServer.Failure {
        String[] ids = new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8).split(":");
        Room room = room(member, ids[0]);
        for (Map<String, Object> message : room.messages) {
            if (String.valueOf(message.get("id")).equals(ids[1])) {
                return Map.of("message_room_id", room.id, "messages", List.of(bubble(message, member)));
            }
        }
        throw new StubServer.Failure(404, 5, "Record not found.");
    }

    /** The page of messages older than last_message_id, with the pagination of the page after it. */
    synchronized Map<String, Object> olderMessages(MemberStore.Member member, String roomId, String lastMessageId)
            throws StubServer.Failure {
        Room room = room(member, roomId);
        long last = lastMessageId.isEmpty() ? Long.MAX_VALUE : Long.parseLong(lastMessageId);
        int end = 0;
        while (end < room.messages.size() && id(room.messages.get(end)) < last) {
            end++;
        }
        int start = Math.max(0, end - PAGE);
        List<Object> bubbles = new ArrayList<>();
        for (Map<String, Object> message : room.messages.subList(start, end)) {
            bubbles.add(bubble(message, member));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message_room_id", room.id);
        body.put("messages", bubbles);
        body.put("pagination", pagination(room, start));
        return body;
    }

    // ---------------------------------------------------------------------------------------
    // The health assistant

    /** The member's conversation with the health assistant, begun with a greeting the first time. */
    synchronized Map<String, Object> assistant(MemberStore.Member member) {
        return StubServer.answer(roomScreen(member, assistantRoom(member), "HealthAssistant"), true);
    }

    /**
     * The member's message is stored and comes back as the member's bubble; sent again with
     * from_health_assistant, it is answered by the assistant.
     */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> assistantMessage(MemberStore.Member member, String body, boolean answer)
            throws StubServer.Failure {
        Room room = assistantRoom(member);
        if (body.trim().isEmpty()) {
            throw new StubServer.Failure(422, 2, "Please write a message.");
        }
        if (!answer) {
            return bubble(add(room, member.memberId, body.trim()), member);
        }
        boolean agent = LIVE_AGENT.matcher(body.toLowerCase(Locale.ROOT)).find();
        Map<String, Object> reply = bubble(add(room, ASSISTANT_ID,
                agent ? "A nurse joins the chat now." : triage(body)), member);
        reply.put("type", "systemServiceMessage");
        if (agent) { // the live agent's status and the dialog shown before the member leaves
            Map<String, Object> closeDialog = Map.of("title", "Leave the chat?", "message",
                    "The nurse is still with you.", "buttonOk", "Leave", "buttonCancel", "Stay");
            ((Map<String, Object>) reply.get("data")).put("field_data",
                    Map.of("liveAgentStatus", "is_active", "closeDialog", closeDialog));
        }
        return reply;
    }

    /** The member left the health assistant: only the member's own assistant room can be closed. */
    synchronized Map<String, Object> closeAssistant(MemberStore.Member member, String roomId) throws StubServer.Failure {
        if (!String.valueOf(assistantRoom(member).id).equals(roomId)) {
            throw new StubServer.Failure(404, 1, "No such chat.");
        }
        return Map.of("fields", List.of());
    }

    private static final Pattern LIVE_AGENT = Pattern.compile("live agent|nurse|a person|a human");

    // ---------------------------------------------------------------------------------------
    // Voice chat

    /** The answers the member's chat polling has not fetched yet, a sentence each. */
    private final Map<Long, List<String>> voiceAnswers = new HashMap<>();
    /** The id of the bubble that waits for the first sentence (the chat's response_field_id). */
    private final Map<Long, String> voiceBubbleIds = new HashMap<>();
    /** The members with a nurse in their voice chat, each with the live chat's sequence number. */
    private final Map<Long, Long> voiceLiveChats = new HashMap<>();
    private long nextLiveChat = 1;

    /** The voice chat (ChatViewController), empty until the member speaks or writes. */
    synchronized Map<String, Object> voiceChat(MemberStore.Member member) {
        return StubServer.answer(screen(member, "VoiceChat"), true);
    }

    /** The member's message is answered as the assistant does; the answer goes out to the chat's polling. */
    synchronized Map<String, Object> voiceMessage(MemberStore.Member member, String message, String bubbleId)
            throws StubServer.Failure {
        if (message == null || message.trim().isEmpty()) {
            throw new StubServer.Failure(422, 2, "Please write a message.");
        }
        String answer = voiceLiveChats.containsKey(member.memberId) ? "The nurse has your message."
                : LIVE_AGENT.matcher(message.toLowerCase(Locale.ROOT)).find() ? "A nurse joins the chat now." : null;
        if (answer != null) {
            voiceLiveChats.putIfAbsent(member.memberId, nextLiveChat++);
        }
        voiceAnswers.computeIfAbsent(member.memberId, k -> new ArrayList<>())
                .addAll(List.of((answer != null ? answer : triage(message)).split("(?<=\\.) ")));
        voiceBubbleIds.put(member.memberId, bubbleId);
        Map<String, Object> polling = new LinkedHashMap<>();
        polling.put("action", StubServer.action("url", "screens/voice_chat/poll"));
        polling.put("interval_no_connection_wait", 1);
        Map<String, Object> start = StubServer.action("chatPollingStart", "");
        start.put("data", polling);
        return Map.of("fields", List.of(), "actions", List.of(start));
    }

    /** The next sentence as a chat bubble; with the last one the polling stops. */
    synchronized Map<String, Object> voicePoll(MemberStore.Member member) {
        List<String> answers = voiceAnswers.getOrDefault(member.memberId, new ArrayList<>());
        List<Object> fields = new ArrayList<>();
        if (!answers.isEmpty()) {
            Map<String, Object> bubble = new LinkedHashMap<>();
            bubble.put("type", "chatBubble");
            bubble.put("name", "answer_" + nextMessageId++);
            bubble.put("title", answers.remove(0));
            bubble.put("color", "#ECEFF1");
            bubble.put("textColor", "#212121");
            String bubbleId = voiceBubbleIds.remove(member.memberId);
            Map<String, Object> data = new LinkedHashMap<>();
            if (bubbleId != null) {
                data.put("response_field_id", bubbleId);
            }
            if (voiceLiveChats.containsKey(member.memberId)) {
                data.put("live_chat_context", Map.of("is_live_chat", true, "sequence", voiceLiveChats.get(member.memberId)));
            }
            bubble.put("data", data);
            fields.add(bubble);
        }
        return Map.of("fields", fields,
                "actions", answers.isEmpty() ? List.of(StubServer.action("chatPollingStop", "")) : List.of());
    }

    /** The voice chat's exit action: leaving with the live chat's context ends that live chat. */
    synchronized Map<String, Object> voiceExit(MemberStore.Member member, Object liveChatContext) {
        if (liveChatContext instanceof Map
                && voiceLiveChats.get(member.memberId) != null
                && voiceLiveChats.get(member.memberId).equals(((Map<?, ?>) liveChatContext).get("sequence"))) {
            voiceLiveChats.remove(member.memberId);
        }
        return Map.of("fields", List.of());
    }

    private static final String[][] SYMPTOMS = {
        // what the member may write, what it is called, how urgent (3: care now, 2: a visit today)
        {"chest pain|chest hurts|pain in my chest", "chest pain", "3"},
        {"short of breath|can't breathe|cannot breathe|breathless", "shortness of breath", "3"},
        {"fever|temperature", "fever", "2"},
        {"cough", "cough", "1"},
        {"sore throat|throat hurts", "sore throat", "1"},
        {"headache|migraine|head hurts", "headache", "1"},
        {"rash|itch", "rash", "1"},
        {"nausea|vomit|throwing up", "nausea", "1"},
    };

    private static final Pattern DAYS = Pattern.compile("(\\d+)\\s*(day|days|week|weeks)");

    /** The assistant's answer: the symptoms found in the text and the care that the worst needs. */
    static String triage(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        int urgency = 0;
        for (String[] symptom : SYMPTOMS) {
            if (Pattern.compile(symptom[0]).matcher(lower).find()) {
                found.add(symptom[1]);
                urgency = Math.max(urgency, Integer.parseInt(symptom[2]));
            }
        }
        if (found.isEmpty()) {
            return "I could not find a symptom in \"" + text.trim() + "\". Tell me what you feel,"
                    + " for example fever, cough, headache or a rash, and since when.";
        }
        Matcher days = DAYS.matcher(lower);
        int since = days.find() ? Integer.parseInt(days.group(1)) * (days.group(2).startsWith("week") ? 7 : 1) : 0;
        String advice;
        if (urgency == 3) {
            advice = "Call 911 or go to the nearest emergency room now.";
        } else if (urgency == 2 || since >= 3) {
            advice = "Please request a visit with a doctor today.";
        } else {
            advice = "Rest and drink fluids; request a visit if it lasts more than 3 days.";
        }
        return "You mentioned " + String.join(", ", found)
                + (since > 0 ? " for " + since + (since == 1 ? " day" : " days") : "") + ". " + advice;
    }

    // ---------------------------------------------------------------------------------------
    // Store

    @SuppressWarnings("unchecked")
    private Box box(MemberStore.Member member) {
        Box box = boxes.get(member.memberId);
        if (box != null) {
            return box;
        }
        box = new Box();
        for (Object item : (List<Object>) seed.get("threads")) {
            Map<String, Object> thread = (Map<String, Object>) Json.copy(item);
            if (((Number) thread.get("member_id")).longValue() == member.memberId) {
                box.threads.add(thread);
            }
        }
        for (Object item : (List<Object>) seed.get("rooms")) {
            Map<String, Object> seeded = (Map<String, Object>) item;
            if (((Number) seeded.get("member_id")).longValue() != member.memberId) {
                continue;
            }
            Room room = new Room();
            room.id = ((Number) seeded.get("message_room_id")).longValue();
            room.title = (String) seeded.get("title");
            room.subtitle = (String) seeded.get("subtitle");
            room.careChat = Boolean.TRUE.equals(seeded.get("care_chat"));
            room.closed = Boolean.TRUE.equals(seeded.get("closed"));
            room.participants.add(memberParticipant(member));
            for (Object provider : (List<Object>) seed.get("providers")) {
                if (((Map<String, Object>) provider).get("participantId").equals(seeded.get("provider"))) {
                    room.participants.add((Map<String, Object>) Json.copy(provider));
                }
            }
            for (Object m : (List<Object>) seeded.get("messages")) {
                Map<String, Object> message = (Map<String, Object>) Json.copy(m);
                message.put("id", nextMessageId++);
                room.messages.add(message);
            }
            box.rooms.add(room);
        }
        boxes.put(member.memberId, box);
        return box;
    }

    private Room room(MemberStore.Member member, String roomId) throws StubServer.Failure {
        for (Room room : box(member).rooms) {
            if (String.valueOf(room.id).equals(roomId)) {
                return room;
            }
        }
        throw new StubServer.Failure(404, 5, "Record not found.");
    }

    private Room assistantRoom(MemberStore.Member member) {
        Box box = box(member);
        for (Room room : box.rooms) {
            if (room.assistant) {
                return room;
            }
        }
        Room room = new Room();
        room.id = 500000 + member.memberId;
        room.assistant = true;
        room.title = "Health assistant";
        room.participants.add(memberParticipant(member));
        Map<String, Object> assistant = new LinkedHashMap<>();
        assistant.put("participantId", ASSISTANT_ID);
        assistant.put("name", "Health assistant");
        assistant.put("type", "SystemUser");
        assistant.put("imageUrl", null);
        room.participants.add(assistant);
        add(room, ASSISTANT_ID, "Hello " + member.firstName + ", I am your health assistant. What do you feel?");
        box.rooms.add(room);
        return room;
    }

    private Map<String, Object> add(Room room, long participantId, String text) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", nextMessageId++);
        message.put("participantId", participantId);
        message.put("text", text);
        message.put("sent_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString().replace("Z", "+0000"));
        room.messages.add(message);
        return message;
    }

    private static Map<String, Object> memberParticipant(MemberStore.Member member) {
        Map<String, Object> participant = new LinkedHashMap<>();
        participant.put("participantId", member.memberId);
        participant.put("name", member.firstName + " " + member.lastName);
        participant.put("type", "Member");
        participant.put("imageUrl", null);
        return participant;
    }

    // ---------------------------------------------------------------------------------------
    // Answers

    /** The room's screen: its newest page of messages as bubbles and what the room needs to talk. */
    private Map<String, Object> roomScreen(MemberStore.Member member, Room room, String name) {
        Map<String, Object> screen = screen(member, name);
        screen.put("title", room.title);
        int start = Math.max(0, room.messages.size() - PAGE);
        List<Object> fields = new ArrayList<>();
        for (Map<String, Object> message : room.messages.subList(start, room.messages.size())) {
            fields.add(bubble(message, member));
        }
        screen.put("fields", fields);
        Map<String, Object> data = screenData(screen);
        data.put("room_id", room.id);
        data.put("subtitle", room.subtitle == null ? "" : room.subtitle);
        data.put("participants", Json.copy(room.participants));
        data.put("create_message_params", Map.of("message_room_id", room.id));
        data.put("pagination", pagination(room, start));
        if (!room.assistant) { // new messages come live on the room's channel, over PubNub's stand-in
            data.put("websocket_auth", Map.of("channel", "message_room_" + room.id, "subscribe_key", SUBSCRIBE_KEY,
                    "origin", StubServer.baseUrl().substring("http://".length())));
            data.put("websocket_data", Map.of("fetch_data_action", StubServer.action("url", "screens/message_rooms/decrypt")));
        }
        return screen;
    }

    /** Where the page before the message at start begins; empty when there is none. */
    private static Map<String, Object> pagination(Room room, int start) {
        Map<String, Object> pagination = new LinkedHashMap<>();
        if (start > 0) {
            pagination.put("record_id", room.id);
            pagination.put("message_room_id", room.id);
            pagination.put("last_message_id", id(room.messages.get(start)));
        }
        return pagination;
    }

    /** A message as the field of its bubble; the member's own sit on the right. */
    private static Map<String, Object> bubble(Map<String, Object> message, MemberStore.Member member) {
        boolean own = ((Number) message.get("participantId")).longValue() == member.memberId;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("message_id", message.get("id"));
        data.put("participantId", message.get("participantId"));
        data.put("bubbleTimestamp", message.get("sent_at"));
        if (message.containsKey("attachments")) {
            data.put("attachments", Json.copy(message.get("attachments")));
        }
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("type", "messageRoomBubble");
        field.put("name", "message_" + message.get("id"));
        field.put("text", message.get("text"));
        field.put("params", own ? List.of("TDFieldOptionRight") : List.of());
        field.put("data", data);
        return field;
    }

    private static long id(Map<String, Object> message) {
        return ((Number) message.get("id")).longValue();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> message(Object item) {
        return (Map<String, Object>) item;
    }

    private Map<String, Object> screen(MemberStore.Member member, String name) {
        for (Map<String, Object> screen : memberScreens.apply(member)) {
            if (name.equals(screen.get("name"))) {
                return screen;
            }
        }
        throw new IllegalStateException("no screen " + name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> screenData(Map<String, Object> screen) {
        Map<String, Object> data = (Map<String, Object>) screen.computeIfAbsent("data", k -> new LinkedHashMap<>());
        return (Map<String, Object>) data.computeIfAbsent("screen_data", k -> new LinkedHashMap<>());
    }
}
