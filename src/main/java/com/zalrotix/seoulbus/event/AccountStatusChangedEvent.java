/*
 * Empty marker class with no fields or methods; only its type carries meaning.
 */
package com.zalrotix.seoulbus.event;

public class AccountStatusChangedEvent {
}
