package br.com.alratec.octopus.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

/**
 * Place boards: posts (text, picture, published to several places), likes, comments, abuse reports, the place's
 * online users and its ranking (PlaceFragment, PostFragment, UploadIntentService, PublishListFragment).
 * Lists are paged newest first, {@link #PAGE} at a time; {@code direction=before&ref_id=<id>} gives the older ones
 * and {@code first_id} is the oldest id of the whole list.
 */
public class PostsApi {

    public static final int PAGE = 10;

    public static class Post {
        public final long id;
        public final User user;
        public final Place place;
        public final String text;
        public final String createdAt = Backend.now();
        /** The uploaded picture's URL, or null. */
        public String imageUrl;
        public final Set<User> likes = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();

        Post(long id, User user, Place place, String text) {
            this.id = id;
            this.user = user;
            this.place = place;
            this.text = text;
        }
    }

    public static class Comment {
        public final long id;
        public final Post post;
        public final User user;
        public final String text;
        public final String createdAt = Backend.now();

        Comment(long id, Post post, User user, String text) {
            this.id = id;
            this.post = post;
            this.user = user;
            this.text = text;
        }
    }

    public final List<Post> posts = new ArrayList<>();
    /** The abuse reports: {user_id, path, post_id or comment_id, message}. */
    public final List<JSONObject> reports = new ArrayList<>();

    private final Backend mBackend;
    private long mLastId;

    public PostsApi(Backend backend) {
        mBackend = backend;
        backend.route("GET", "place/{id}/posts", this::placePosts);
        backend.route("POST", "place/{id}/post", this::newPost);
        backend.route("PUT", "place/publica", this::publish);
        backend.route("DELETE", "post/{id}", this::deletePost);
        backend.route("POST", "post/{id}/like", this::like);
        backend.route("DELETE", "post/{id}/like", this::unlike);
        backend.route("POST", "place/{id}/report_abuse", this::report);
        backend.route("GET", "post/{id}/comments", this::comments);
        backend.route("POST", "post/{id}/comment", this::newComment);
        backend.route("DELETE", "comment/{id}", this::deleteComment);
        backend.route("POST", "post/{id}/report_abuse", this::report);
        backend.route("GET", "place/{id}/online_users", this::onlineUsers);
        backend.route("GET", "place/{id}/rank", this::rank);
    }

    /** A new post of the user on the place's board, recorded (also the test hook). */
    public Post post(User user, Place place, String text) {
        Post post = new Post(++mLastId, user, place, text);
        posts.add(post);
        mBackend.record(user, Backend.POST, Backend.json("post_id", post.id, "place_id", place.id),
                "publicou em " + place.name);
        return post;
    }

    public Post post(long id) {
        for (Post post : posts) {
            if (post.id == id) {
                return post;
            }
        }
        return null;
    }

    private Reply placePosts(Request request) {
        List<Post> board = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            if (posts.get(i).place.id == request.id("id")) {
                board.add(posts.get(i));
            }
        }
        JSONArray page = new JSONArray();
        for (Post post : page(board, p -> p.id, request)) {
            page.put(Backend.json("post", toJson(post, request.user)));
        }
        return Reply.json(Backend.json("posts", page,
                "first_id", board.isEmpty() ? null : board.get(board.size() - 1).id));
    }

    /** Up to PAGE items of a newest-first list, older than ref_id when direction=before. */
    private static <T> List<T> page(List<T> list, ToLongFunction<T> id, Request request) {
        List<T> page = new ArrayList<>();
        boolean before = "before".equals(request.param("direction"));
        for (T item : list) {
            if (page.size() < PAGE && (!before || id.applyAsLong(item) < Long.parseLong(request.param("ref_id")))) {
                page.add(item);
            }
        }
        return page;
    }

    private static JSONObject toJson(Post post, User me) {
        return Backend.json("id", post.id, "post", post.text, "created_at", post.createdAt,
                "comments_count", post.comments.size(), "likes_count", post.likes.size(),
                "liked", post.likes.contains(me), "user", post.user.toShortJson(),
                "image", post.imageUrl == null ? null
                        : Backend.json("thumb_url", post.imageUrl, "original_url", post.imageUrl));
    }

    /** Text param {@code post}; a multipart body may carry an {@code image} file. */
    private Reply newPost(Request request) {
        Place place = mBackend.place(request.id("id"));
        String text = request.param("post");
        if (place == null || text == null || text.trim().isEmpty()) {
            return Reply.empty(422);
        }
        Post post = post(request.user, place, text);
        if (request.file("image") != null) {
            post.imageUrl = mBackend.saveImage(request.file("image"));
        }
        return Reply.json(toJson(post, request.user)).code(201);
    }

    /** The same text on each named place's board. */
    private Reply publish(Request request) {
        String text = request.param("post");
        List<String> ids = request.params("places[][place_id]");
        if (text == null || text.trim().isEmpty() || ids.isEmpty()) {
            return Reply.empty(422);
        }
        for (String id : ids) {
            post(request.user, mBackend.place(Long.parseLong(id)), text);
        }
        return Reply.empty(204);
    }

    private Reply deletePost(Request request) {
        Post post = post(request.id("id"));
        if (post == null) {
            return Reply.empty(404);
        }
        if (post.user != request.user) {
            return Reply.empty(403);
        }
        posts.remove(post);
        return Reply.empty(204);
    }

    private Reply like(Request request) {
        Post post = post(request.id("id"));
        if (post == null) {
            return Reply.empty(404);
        }
        if (post.likes.add(request.user)) {
            JSONObject data = Backend.json("post_id", post.id);
            mBackend.record(request.user, Backend.LIKE, data, "curtiu um post em " + post.place.name);
            if (post.user != request.user) {
                mBackend.notify(post.user, Backend.LIKE, data, request.user.fullName() + " curtiu seu post");
            }
        }
        return Reply.empty(204);
    }

    private Reply unlike(Request request) {
        Post post = post(request.id("id"));
        if (post == null) {
            return Reply.empty(404);
        }
        post.likes.remove(request.user);
        return Reply.empty(204);
    }

    /** A report of a post (place/{id}/report_abuse, post_id) or a comment (post/{id}/report_abuse, comment_id). */
    private Reply report(Request request) {
        JSONObject report = Backend.json("user_id", request.user.id, "path", request.path,
                "post_id", request.param("post_id"), "comment_id", request.param("comment_id"),
                "message", request.param("message"));
        reports.add(report);
        Backend.log("abuse report: " + report);
        return Reply.empty(204);
    }

    private Reply comments(Request request) {
        Post post = post(request.id("id"));
        if (post == null) {
            return Reply.empty(404);
        }
        List<Comment> newestFirst = new ArrayList<>();
        for (int i = post.comments.size() - 1; i >= 0; i--) {
            newestFirst.add(post.comments.get(i));
        }
        JSONArray page = new JSONArray();
        for (Comment comment : page(newestFirst, c -> c.id, request)) {
            page.put(Backend.json("comment", Backend.json("id", comment.id, "comment", comment.text,
                    "created_at", comment.createdAt, "user", comment.user.toShortJson())));
        }
        return Reply.json(Backend.json("place", Backend.json("id", post.place.id, "name", post.place.name),
                "post", toJson(post, request.user), "comments", page,
                "first_id", post.comments.isEmpty() ? null : post.comments.get(0).id));
    }

    private Reply newComment(Request request) {
        Post post = post(request.id("id"));
        String text = request.param("comment");
        if (post == null || text == null || text.trim().isEmpty()) {
            return Reply.empty(422);
        }
        comment(request.user, post, text);
        return Reply.empty(201);
    }

    /** A new comment of the user, recorded and told to the post's author (also the test hook). */
    public Comment comment(User user, Post post, String text) {
        Comment comment = new Comment(++mLastId, post, user, text);
        post.comments.add(comment);
        JSONObject data = Backend.json("post_id", post.id, "comment_id", comment.id);
        mBackend.record(user, Backend.COMMENT, data, "comentou um post em " + post.place.name);
        if (post.user != user) {
            mBackend.notify(post.user, Backend.COMMENT, data, user.fullName() + " comentou seu post");
        }
        return comment;
    }

    private Reply deleteComment(Request request) {
        for (Post post : posts) {
            for (Comment comment : post.comments) {
                if (comment.id == request.id("id")) {
                    if (comment.user != request.user) {
                        return Reply.empty(403);
                    }
                    post.comments.remove(comment);
                    return Reply.empty(204);
                }
            }
        }
        return Reply.empty(404);
    }

    /** Who checked in at the place, last check-in first: in loco while it is still their check-in. */
    private Reply onlineUsers(Request request) {
        Place place = mBackend.place(request.id("id"));
        Map<User, String> last = new LinkedHashMap<>();
        for (int i = mBackend.activities.size() - 1; i >= 0; i--) {
            UserActivity activity = mBackend.activities.get(i);
            if (activity.type == Backend.CHECKIN && activity.data.optLong("place_id") == place.id
                    && !last.containsKey(activity.user)) {
                last.put(activity.user, activity.createdAt);
            }
        }
        JSONArray users = new JSONArray();
        for (Map.Entry<User, String> entry : last.entrySet()) {
            users.put(Backend.json("user", entry.getKey().toShortJson(), "last_checkin", entry.getValue(),
                    "is_checked_in", entry.getKey().checkin == place));
        }
        return Reply.json(users);
    }

    /** The users by the points of their activities that name the place, most first. */
    private Reply rank(Request request) {
        final Map<User, Integer> points = new LinkedHashMap<>();
        for (UserActivity activity : mBackend.activities) {
            if (activity.data.optLong("place_id") == request.id("id")) {
                Integer sum = points.get(activity.user);
                points.put(activity.user, (sum == null ? 0 : sum) + activity.points);
            }
        }
        List<User> users = new ArrayList<>(points.keySet());
        users.sort((a, b) -> points.get(b) - points.get(a));
        JSONArray rank = new JSONArray();
        for (User user : users) {
            rank.put(Backend.json("place_rank", Backend.json("points", points.get(user), "user",
                    user.toShortJson())));
        }
        return Reply.json(Backend.json("place_rank", rank));
    }
}
