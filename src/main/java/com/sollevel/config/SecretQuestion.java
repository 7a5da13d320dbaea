package com.sollevel.config;

/*
 * SMC Secret Question
 */
public final class SecretQuestion
{
	/**
	 * Both fields are set only in the constructor and have no setters, so a question never
	 * changes.
	 */
	private String question;
	private String answer;	
	
	/**
	 * Constructor
	 * @param question
	 * @param answer
	 */
	public SecretQuestion(String question, String answer)
	{
		this.question = question;
		this.answer = answer;
	}

	/**
	 * Gets the answer
	 * @return the answer
	 */
	public String getAnswer() {
		return answer;
	}
	
	/**
	 * Gets the question
	 * @return the question
	 */
	public String getQuestion() {
		return question;
	}
	
}
