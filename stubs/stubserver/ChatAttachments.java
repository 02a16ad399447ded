// Stand-in for the program's server: a photo attached to a message in a message room. The member
// uploads it first with the multipart upload (Account's /photo_uploads, whose answer names it as
// uuid); the message sent with that attachment_id carries it as its bubble's "preview"
// attachment, loaded from //get_image/large.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class ChatAttachments {

    private ChatAttachments() {
    }

    /** The attachment of a message: null without attachment_id; only the member's own upload. */
    static Map<String, Object> attachment(Account account, MemberStore.Member member, String attachmentId)
            throws StubServer.Failure {
        if (attachmentId.isEmpty()) {
            return null;
        }
        Map<String, Object> image = account.storedImage(member, attachmentId);
        if (image == null) {
            throw new StubServer.Failure(404, 5, "Record not found.");
        }
        String fileName = (String) image.get("file_name");
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("type", "preview");
        attachment.put("url", "//get_image/large?member_id=" + member.memberId + "&member_attachment_id=" + attachmentId);
        attachment.put("display_name", fileName);
        attachment.put("description", image.get("description"));
        attachment.put("attachment_extension", fileName.substring(fileName.lastIndexOf('.') + 1));
        return attachment;
    }
}
