package app.event;

/**
 * Chosen per option type in PersonalItem.performAction and stored via SessionStore.setCheckType before
 * the QR scan.
 */
public enum CheckType {
    ArenaTicket, EntranceCheck, RestaurantCheck
}
