/*
 * Holds a file's name, size and raw bytes for a space under its own id. asAttachment and
 * asPageAttachment each build a new object from the same three values. The same content reference
 * is passed to the new object's setter.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the temporary_attachment table.
 */
public class TemporaryAttachment extends Entity implements Identity, ByteContentable, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "temporary_attachment";

	private Integer id;
	private Integer spaceId;
	private String name;
	private Integer size;
	private byte[] content;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * 課題の添付ファイルにします(名前、サイズ、内容)。
	 */
	public Attachment asAttachment() {
		// Only name, size and content are carried over. Every other field of the new object is
		// left for the caller to set.
		Attachment attachment = new Attachment();
		attachment.setName(name);
		attachment.setSize(size);
		attachment.setContent(content);
		return attachment;
	}

	/**
	 * Wiki の添付ファイルにします(名前、サイズ、内容)。
	 */
	public PageAttachment asPageAttachment() {
		// Uses the same three values as asAttachment, but builds a different target type.
		PageAttachment attachment = new PageAttachment();
		attachment.setName(name);
		attachment.setSize(size);
		attachment.setContent(content);
		return attachment;
	}

}
