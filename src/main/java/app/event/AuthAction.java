/*
 * Single-method callback; the subscriptions, wish_list and appointments branches of PersonalItem
 * pass anonymous implementations.
 */
package app.event;

/**
 * Work that AppConfig.ensureLoggedIn runs once the user and the tour are ready.
 */
public interface AuthAction {
    void run();
}
