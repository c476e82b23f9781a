package com.alvavex.svenbenny.whitelabelapplication.events;

/** Asks for the subscriptions popup. */
public class SubscriptionPopupEvent {
}
