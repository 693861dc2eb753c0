/*
 * A Struts form bean holding the fields posted by the change password and reset password pages.
 * Every field is a string that starts out null, and Struts fills the fields by property name
 * through the setters. Nothing is validated or reset here, so each value is exactly what was last
 * posted or set.
 */
package com.adventnet.servicedesk.helpdesk.form;

import org.apache.struts.action.ActionForm;

/**
 * The change password and reset password form. The confirmation's accessors are spelled
 * getconfirmNewPwd/setconfirmNewPwd (property confirmNewPwd), as the actions call them.
 */
public class ChangePasswordForm extends ActionForm {
	private String fileProtectPwd = null;
	private String oldPwd = null;
	private String newPwd = null;
	private String confirmNewPwd = null;
	private String changePwdButton = null;
	private String resetPwdButton = null;
	/**
	 * sendPwdMail is a string, not a boolean, and it holds whatever text the form posts for it.
	 */
	private String sendPwdMail = null;
	private String loginName = null;
	private String domainName = null;

	public String getFileProtectPwd() {
		return fileProtectPwd;
	}

	public void setFileProtectPwd(String fileProtectPwd) {
		this.fileProtectPwd = fileProtectPwd;
	}

	public String getOldPwd() {
		return oldPwd;
	}

	public void setOldPwd(String oldPwd) {
		this.oldPwd = oldPwd;
	}

	public String getNewPwd() {
		return newPwd;
	}

	public void setNewPwd(String newPwd) {
		this.newPwd = newPwd;
	}

	/**
	 * Renaming these to getConfirmNewPwd/setConfirmNewPwd would still give the bean property
	 * confirmNewPwd, but it would break the actions that call these exact names.
	 */
	public String getconfirmNewPwd() {
		return confirmNewPwd;
	}

	public void setconfirmNewPwd(String confirmNewPwd) {
		this.confirmNewPwd = confirmNewPwd;
	}

	public String getChangePwdButton() {
		return changePwdButton;
	}

	public void setChangePwdButton(String changePwdButton) {
		this.changePwdButton = changePwdButton;
	}

	public String getResetPwdButton() {
		return resetPwdButton;
	}

	public void setResetPwdButton(String resetPwdButton) {
		this.resetPwdButton = resetPwdButton;
	}

	public String getSendPwdMail() {
		return sendPwdMail;
	}

	public void setSendPwdMail(String sendPwdMail) {
		this.sendPwdMail = sendPwdMail;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
}
