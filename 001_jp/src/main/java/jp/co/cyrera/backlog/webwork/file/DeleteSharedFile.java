/*
 * Synchronous single-file delete: errors become result names and flash messages, and success
 * returns "find" or "success" depending on backFind.
 */
package jp.co.cyrera.backlog.webwork.file;

import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class DeleteSharedFile extends BaseDeleteSharedFile
{
	private static final long serialVersionUID = -3928439308252872604L;

	/**
	 * The overrides below bind and read this field rather than the base class's.
	 */
	private boolean backFind;

	@Override
	public boolean isBackFind()
	{
		return backFind;
	}

	@Override
	@RequestParam
	public void setBackFind(boolean backFind)
	{
		this.backFind = backFind;
	}

	/**
	 * @return the dirEncoded
	 */
	public final String getDirEncoded()
	{
		if (getSharedFile() == null)
		{
			return "";
		}

		// Encodes the entity's dir, or the request dir when the entity was built after a failed
		// lookup.
		return getDirEncodedWithoutFirstSlash(getSharedFile().getDir());
	}

	@Override
	protected String returnError(Exception e)
	{
		setFlashErrorMessage(e.getMessage());
		return "error";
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
	protected String returnSuccess()
	{
		if (backFind)
		{
			return "find";
		}

		return "success";
	}
}
