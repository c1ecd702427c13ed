/*
 * Holds one notification's id, sequence, priority, subject, body and sound. The id field is
 * public, so it can be written directly as well as through setNotificationId; it starts null,
 * while subject, body and sound start empty and the two ints start at zero.
 */
package jp.evvetro.android.entity;

/**
 * extend BaseEntity
 */
public final class NotificationEntity extends BaseEntity {

    private static final long serialVersionUID = -2845557550336743953L;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }

//<editor-fold desc="body">

    /**
     * Notification Id
     */
    public String notificationId;

    /**
     * Sequence
     */
    private int sequence;

    /**
     * Priority
     */
    private int priority;

    /**
     * Subject
     */
    private String subject = "";

    /**
     * Body
     */
    private String body = "";

    /**
     * Sound
     */
    private String sound = "";

//</editor-fold>

//<editor-fold desc="getter/setter">

    public final void setSequence(int sequence) {
        // Stored unchanged; any ordering by sequence is left to the code that reads it.
        this.sequence = sequence;
    }

    public final int getSequence() {
        return this.sequence;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final void setNotificationId(String s) {
        this.notificationId = s;
    }

    public final String getNotificationId() {
        return this.notificationId;
    }

    public final void setSubject(String s) {
        this.subject = s;
    }

    public final String getSubject() {
        return this.subject;
    }

    /**
     * This body belongs to NotificationEntity alone; the class extends BaseEntity, not TextEntity,
     * so it is separate from the log body in TextEntity.
     */
    public final void setBody(String s) {
        this.body = s;
    }

    public final String getBody() {
        return this.body;
    }

    public final void setSound(String s) {
        this.sound = s;
    }

    public final String getSound() {
        return this.sound;
    }

//</editor-fold>

}
