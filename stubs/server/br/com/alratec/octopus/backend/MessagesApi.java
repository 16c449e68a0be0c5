package br.com.alratec.octopus.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Messages, chat and notifications (MessagesFragment, MessageThreadFragment, ChatFragment, NotificationsFragment;
 * PublishListFragment's message to many). A thread joins two users; a new message un-archives it for both, makes
 * it unread for the recipient and goes to the recipient's push outbox with its "thread"; fetching a thread marks
 * it read. Messages come {@link #PAGE} at a time, oldest first.
 */
public class MessagesApi {

    public static final int PAGE = 10;

    public static class Thread {
        public final long id;
        public final User a, b;
        public final List<Message> messages = new ArrayList<>();
        public final Set<User> unread = new HashSet<>();
        public final Set<User> archived = new HashSet<>();

        Thread(long id, User a, User b) {
            this.id = id;
            this.a = a;
            this.b = b;
        }

        public User other(User user) {
            return user == a ? b : a;
        }
    }

    public static class Message {
        public final long id;
        public final User user;
        public final String content;
        public final String createdAt = Backend.now();
        /** The picture's URL of an image message, else "". */
        public final String imageUrl;

        Message(long id, User user, String content, String imageUrl) {
            this.id = id;
            this.user = user;
            this.content = content;
            this.imageUrl = imageUrl;
        }
    }

    public final List<Thread> threads = new ArrayList<>();
    private final Backend mBackend;
    private long mMessageIds;

    public MessagesApi(Backend backend) {
        mBackend = backend;
        backend.route("GET", "messages", this::threads);
        backend.route("POST", "messages", this::send);
        backend.route("PUT", "messages/publica", this::publish);
        backend.route("DELETE", "message/{id}/archive", this::archive);
        backend.route("GET", "messages/retrieve_thread/{userId}", this::retrieveThread);
        backend.route("GET", "message/{id}", this::thread);
        backend.route("GET", "user/friends", this::friends);
        backend.route("GET", "user/notifications", this::notifications);
    }

    /** The thread of the two users, made when they have none. */
    public Thread thread(User a, User b) {
        for (Thread thread : threads) {
            if (thread.a == a && thread.b == b || thread.a == b && thread.b == a) {
                return thread;
            }
        }
        Thread thread = new Thread(threads.size() + 1, a, b);
        threads.add(thread);
        return thread;
    }

    /** Adds a message from {@code from} to the thread and pushes it to the other user. */
    public Message send(Thread thread, User from, String content, String imageUrl) {
        Message message = new Message(++mMessageIds, from, content, imageUrl);
        thread.messages.add(message);
        thread.archived.clear();
        User to = thread.other(from);
        thread.unread.add(to);
        mBackend.push(to, Backend.json("thread", String.valueOf(thread.id), "title", from.fullName(),
                "message", content));
        return message;
    }

    /** GET messages: the user's threads with messages, not archived, latest first. */
    private Reply threads(Request request) {
        JSONArray list = new JSONArray();
        for (int i = threads.size() - 1; i >= 0; i--) {
            Thread thread = threads.get(i);
            if ((thread.a == request.user || thread.b == request.user) && !thread.messages.isEmpty()
                    && !thread.archived.contains(request.user)) {
                list.put(Backend.json("id", thread.id, "user", thread.other(request.user).toShortJson(),
                        "content", thread.messages.get(thread.messages.size() - 1).content,
                        "unread", thread.unread.contains(request.user)));
            }
        }
        return Reply.json(Backend.json("threads", list));
    }

    /** POST messages: user, content and maybe the picture "image" (multipart); answers the thread. */
    private Reply send(Request request) {
        User to = mBackend.user(Long.parseLong(request.param("user")));
        if (to == null || to == request.user) {
            return Reply.empty(422);
        }
        Thread thread = thread(request.user, to);
        Request.Part image = request.file("image");
        send(thread, request.user, request.param("content"), image == null ? "" : mBackend.saveImage(image));
        return Reply.json(Backend.json("thread", thread.id));
    }

    /** PUT messages/publica: content to each recipient[][recipient_id], each in its thread. */
    private Reply publish(Request request) {
        String content = request.param("content");
        List<String> recipients = request.params("recipient[][recipient_id]");
        if (content == null || content.trim().isEmpty() || recipients.isEmpty()) {
            return Reply.empty(422);
        }
        JSONArray sent = new JSONArray();
        for (String id : recipients) {
            User to = mBackend.user(Long.parseLong(id));
            if (to != null && to != request.user) {
                Thread thread = thread(request.user, to);
                send(thread, request.user, content, "");
                sent.put(thread.id);
            }
        }
        return Reply.json(Backend.json("threads", sent));
    }

    private Thread own(Request request) {
        for (Thread thread : threads) {
            if (thread.id == request.id("id") && (thread.a == request.user || thread.b == request.user)) {
                return thread;
            }
        }
        return null;
    }

    private Reply archive(Request request) {
        Thread thread = own(request);
        if (thread == null) {
            return Reply.empty(404);
        }
        thread.archived.add(request.user);
        return Reply.empty(204);
    }

    private Reply retrieveThread(Request request) {
        User other = mBackend.user(request.id("userId"));
        if (other == null || other == request.user) {
            return Reply.empty(404);
        }
        return Reply.json(Backend.json("thread", thread(request.user, other).id, "user", other.toShortJson()));
    }

    /** GET message/{id}: the last page, or with direction=before the page before ref_id; marks it read. */
    private Reply thread(Request request) {
        Thread thread = own(request);
        if (thread == null) {
            return Reply.empty(404);
        }
        thread.unread.remove(request.user);
        int end = thread.messages.size();
        if ("before".equals(request.param("direction"))) {
            long ref = Long.parseLong(request.param("ref_id"));
            end = 0;
            while (end < thread.messages.size() && thread.messages.get(end).id < ref) {
                end++;
            }
        }
        int start = Math.max(0, end - PAGE);
        JSONArray messages = new JSONArray();
        for (Message message : thread.messages.subList(start, end)) {
            messages.put(Backend.json("id", message.id, "content", message.content, "created_at", message.createdAt,
                    "user_id", message.user.id, "thumb_url", message.imageUrl, "image_url", message.imageUrl));
        }
        return Reply.json(Backend.json("fetched_all", start == 0, "messages", messages));
    }

    /** GET user/friends: each friend with the current place (null without one), its status and score. */
    private Reply friends(Request request) throws Exception {
        JSONArray list = new JSONArray();
        for (User friend : request.user.friends) {
            list.put(friend.toShortJson().put("place_name", friend.checkin == null ? JSONObject.NULL
                    : friend.checkin.name).put("status", PeopleApi.status(friend)));
        }
        return Reply.json(list);
    }

    /** GET user/notifications: the ones not delivered yet, newest first; each only once. */
    private Reply notifications(Request request) {
        JSONArray list = new JSONArray();
        for (int i = mBackend.notifications.size() - 1; i >= 0; i--) {
            UserNotification notification = mBackend.notifications.get(i);
            if (notification.to == request.user && !notification.delivered) {
                notification.delivered = true;
                list.put(notification.toJson());
            }
        }
        return Reply.json(list);
    }
}
