package kr.galsavo.m_teresa.model;

/**
 * Header row of a question set in the QAFormView list: its title, status and creation time.
 */
public class QuestionSetTitle extends Question {

	private String mTitle;
	private String mStatus;
	private String mCreatedDttm;

	public QuestionSetTitle(String title, String status, String createdDttm) {
		super("", "", title);
		mTitle = title;
		mStatus = status;
		mCreatedDttm = createdDttm;
	}

	public String getmTitle() {
		return mTitle;
	}

	public String getmStatus() {
		return mStatus;
	}

	public String getmCreatedDttm() {
		return mCreatedDttm;
	}
}
