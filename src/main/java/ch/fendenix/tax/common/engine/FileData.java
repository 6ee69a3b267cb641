/*
 * Holds a file's id, name, size and MIME type, fixed at construction, plus an optional byte
 * content that can be replaced or cleared later. Every constructor funnels into the five-argument
 * one, so its checks apply to each instance. The copying constructors differ in one respect: the
 * copy constructor, which clone() uses, duplicates the byte array, while the other keeps the
 * metadata and takes the array it is given as is.
 */
package ch.fendenix.tax.common.engine;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FileData  implements Serializable, Cloneable{

	private static final long serialVersionUID = -8802405016599916881L;
	
	private final @NonNull String fileId;
	private final @NonNull String fileName;
	private final long fileSize;
	private final @NonNull String mimeType;
	private @Nullable byte[] fileData;

	
	/**
	 * A null id, a null or blank name or MIME type, or a size of zero or less makes construction
	 * throw.
	 */
	public FileData(@NonNull String fileId, @NonNull String fileName, long fileSize, @NonNull String mimeType, @Nullable byte[] fileData){
		this.fileId = Objects.requireNonNull(fileId);
		this.fileName = Validate.notBlank(fileName);
		// The size is checked on its own; it is never compared with the length of fileData.
		Validate.isTrue(fileSize > 0, "filesize must be > 0", fileSize);
		this.fileSize = fileSize;
		this.mimeType = Validate.notBlank(mimeType, "mimeType must not be blank");
		this.fileData = fileData;
	}
	
	public FileData(@NonNull String fileId, @NonNull String fileName, long fileSize, @NonNull String mimeType) {
		this(fileId, fileName, fileSize, mimeType, null);
	}
	
	/**
	 * Cloning the array keeps later byte edits on one instance from showing in the other.
	 */
	public FileData(@NonNull FileData orig) {
		this(
			orig.fileId,
			orig.fileName,
			orig.fileSize,
			orig.mimeType,
			orig.fileData != null ? orig.fileData.clone() : null
		);
	}
	
	public FileData(@NonNull FileData orig, @Nullable byte[] fileData) {
		this(
			orig.fileId,
			orig.fileName,
			orig.fileSize,
			orig.mimeType,
			fileData
		);
	}

	@Override
	public String toString() {
		// Only the byte count of fileData is printed, never its content.
		return new ToStringBuilder(this).
				append("fileId", fileId).append("fileName", fileName).append("fileSize", fileSize).append("mimeType", mimeType).append(
				"fileData", fileData == null ? "null" : "[bytes: " + fileData.length + "]").
				toString();
	}
	
	@Override
	public FileData clone() {
		return new FileData(this);
	}
	
	public @NonNull String getFileId() {
		return fileId;
	}
	
	public @NonNull String getFileName() {
		return fileName;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public @NonNull String getMimeType() {
		return mimeType;
	}
	
	public @Nullable byte[] getFileData() {
		return fileData;
	}
	
	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}

	public void clearFileData() {
		fileData = null;
	}
}
