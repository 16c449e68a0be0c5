package br.com.alratec.octopus.backend;

/** Messages, chat and notifications (MessagesFragment, MessageThreadFragment, ChatFragment, NotificationsFragment). */
public class MessagesApi {

    private final Backend mBackend;

    public MessagesApi(Backend backend) {
        mBackend = backend;
    }
}
