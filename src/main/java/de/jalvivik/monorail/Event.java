/*
 * Plain value holders, one nested class per kind of notification: simple parameterless signals,
 * part visibility changes, chat room and dialog actions, read-state changes, scripts to run, URLs
 * to open, conversation updates, toasts and chat room alternatives. Every field is final and set
 * once in the constructor, so an event does not change after it is built.
 */
package de.jalvivik.monorail;

import de.jalvivik.monorail.chat.ChatData;

import java.util.List;

public class Event {

	// einfache events, bei denen kein detail relevant ist
	public static enum Simple {
		SESSION_INVALID,
		CREDENTIALS_CHANGED,
		BADGE_UPDATED,
		STOP_CHAT,
		CHAT_REPLACED,
        USERINFO_FULL_RELOAD,
        USERINFO_SMALL_RELOAD,
        RESUMED
	}

    /**
     * Snapshots a part's internal type and name when it is built; data holds the chat data only
     * for ChatBasedPart and is null for other parts.
     */
    public static class PartVisibility {
        public final Part.Type type;
        public final String name;
        public final Object data;
        public final boolean visible;
        public PartVisibility(final Part part, final boolean visible) {
            this.type = part.internalType();
            this.name = part.internalName();
            if (part instanceof ChatBasedPart) {
                this.data = ((ChatBasedPart)part).chatData();
            } else {
                this.data = null;
            }
            this.visible = visible;
        }
        public String toString() {
            return type+"/"+name+" "+visible;
        }

        /**
         * Equality looks only at type and name, so two snapshots of the same part with different
         * visibility or data compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PartVisibility that = (PartVisibility) o;

            if (type != that.type) return false;
            return name.equals(that.name);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, keeping equal snapshots in the same hash
            // bucket; name must be non-null here and in equals.
            int result = type.hashCode();
            result = 31 * result + name.hashCode();
            return result;
        }
    }

	public static class ChatEvent {
		public static enum Type {
			FORCE_OPEN_ROOM,
			FORCE_OPEN_DIALOG,
			FORCE_CLOSE_ROOM,
			FORCE_CLOSE_DIALOG,

			// ein Benutzer hat den Status geändert
			USER_STATUS_CHANGE,

			// der Nutzerstatus (away/chat) hat sich geändert
			AWAY_STATUS,

			// ein Dialog wurde geschlossen!
			DIALOG_CLOSED,
			// ein Chatraum wurde verlassen
			CHATROOM_CLOSED
		}
		/**
		 * The type selects the action, and name goes with it; toString prints both as "type/name".
		 */
		public final Type type;
		public final String name;
		public ChatEvent(Type type, String name) {
			this.type = type;
			this.name = name;
		}
		public String toString() {
			return type+"/"+name;
		}
	}

	public static class ChatDataEvent {
		public static enum Type {
			// eine Konversation (Chatraum oder Chat) wurde als gelesen markiert
			MARKED_READ,
			// eine Konversation wurde als ungelesen markiert
			MARKED_UNREAD
		}
		public final Type type;
		public final ChatData data;
		public ChatDataEvent(Type type, ChatData data) {
			this.type = type;
			this.data = data;
		}
		public String toString() {
			// Reads data.name, so an event built with null data throws here when it is printed.
			return type+"/"+data.name;
		}
	}

	public static class ExecuteScript {
		public final String js;
		public ExecuteScript(String js) {
			this.js = js;
		}
	}

	public static class OpenUrl {
		public final String url;
		public OpenUrl(String url) {
			this.url = url;
		}
	}

	public static class ConversationUpdated {
		public final String type;
		public final int id;
		public ConversationUpdated(final String type, final int id) {
			this.type = type;
			this.id = id;
		}
	}

	public static class Toast {
		/**
		 * Allowed values for length; any other int is stored unchanged.
		 */
		public static final int SHORT = 0;
		public static final int LONG = 1;
		public final String message;
		public final int length;
		public Toast(final String message, final int length) {
			this.message = message;
			this.length = length;
		}
	}

	public static class ChatroomAlternatives {
		public final String oldRoom;
		/**
		 * The list is stored as given, without a copy, so later changes to it show through this
		 * event.
		 */
		public final List<String> alternatives;
		public ChatroomAlternatives(final String oldRoom, final List<String> alternatives) {
			this.oldRoom = oldRoom;
			this.alternatives = alternatives;
		}
	}
}
