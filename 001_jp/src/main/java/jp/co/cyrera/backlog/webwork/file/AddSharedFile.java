/*
 * Synchronous upload action: a missing project or permission becomes an error result, while a
 * created or empty upload is reported by flash message with result SUCCESS.
 */
package jp.co.cyrera.backlog.webwork.file;

import jp.co.cyrera.backlog.dto.webdav.CreateSharedFileDto;

public class AddSharedFile extends BaseAddSharedFile
{
	private static final long serialVersionUID = 8740314180830538633L;

	/**
	 * @return the dirEncoded
	 */
	public final String getDirEncoded()
	{
		return getDirEncodedWithoutFirstSlash(getDir());
	}

	@Override
	protected String returnNotFound()
	{
		return "error.notfound";
	}

	@Override
	protected String returnNotJoined()
	{
		return "error.notjoined";
	}

	@Override
	protected String returnSuccess(CreateSharedFileDto dto)
	{
		setFlashMessage(getText("msg.file.created", dto.getName()));
		return SUCCESS;
	}

	@Override
	protected String returnZero() {
		// Also reached when no file or no file name was sent.
		setFlashErrorMessage(getText("err.contentLength.zero"));
		return SUCCESS;
	}

}
