/*
 * Mutable holder for three String values, ZFFS, ZFLSH and ZFPT, each read and written through a
 * plain getter and setter with no checks.
 */
package kd.imc.rim.file.model.protocol;

public class COMMON_FPKJ_ZFXX
{

	private String ZFFS;
	private String ZFLSH;
	private String ZFPT;

	public String getZFFS()
	{
		return ZFFS;
	}

	public void setZFFS(String zFFS)
	{
		ZFFS = zFFS;
	}

	public String getZFLSH()
	{
		return ZFLSH;
	}

	public void setZFLSH(String zFLSH)
	{
		ZFLSH = zFLSH;
	}

	public String getZFPT()
	{
		return ZFPT;
	}

	public void setZFPT(String zFPT)
	{
		ZFPT = zFPT;
	}
}
