/*
 * Runs a 21-question questionnaire with four check boxes that act as one single-choice group, plus
 * Back and Next buttons. The checked box index (0 to 3, or -1 for none) is held in answer and the
 * current question in actualQuestion. Next stores the choice in the AnswerService and moves on,
 * and after the last question the service is handed to ResultActivity. The service, the choice and
 * the question index are saved in onSaveInstanceState and restored by initServices, which onCreate
 * calls only after the views and question texts exist.
 */
package com.zalvadex.stresslocator.view.activity.daas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;

public class QuestionActivity extends Activity {

	TextView question, answers[];
	CheckBox firstAnswer,secondAnswer,thirdAnswer,fourthAnswer;
	Button back, next;
	private String questions[];
	private int actualQuestion;
	/**
	 * Index of the checked box, or -1 when none is checked; this index is also the value stored
	 * for the question.
	 */
	private int answer;
	
	private AnswerService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		initView();
		questions= initialize();
		initServices(savedInstanceState);
		question.setText(questions[actualQuestion]);
		listenersSetUp();
	}
	/**
	 * Drops any choice not yet confirmed with Next, steps back one question and shows that
	 * question's stored answer. Back is disabled when leaving question 1 for question 0.
	 */
	private void back() {
		this.clearAnswerToNextQuestion();
		if(actualQuestion<=1)
			back.setEnabled(false);
		question.setText(questions[--actualQuestion]);
		testIfQuestionWasAnwered();
		printActualQuestion();
	}
	
	private void next() {
		if(actualQuestion>=0)
			back.setEnabled(true);
		// On the last question the answer is stored and the results open instead of advancing.
		if(actualQuestion>=questions.length-1){
			service.setAnswer(actualQuestion, answer);
			showResult();
		}else{
			service.setAnswer(actualQuestion, answer);
			question.setText(questions[++actualQuestion]);
			clearAnswerToNextQuestion();
			// With answers stored in order the count now equals the new index, so Next starts
			// disabled; testIfQuestionWasAnwered enables it again when this question already has
			// an answer.
			if(service.getAnswers().size()>=actualQuestion){
				next.setEnabled(false);
			}
			testIfQuestionWasAnwered();
		}
		printActualQuestion();
	}
	
	private String[] initialize() {
		// This order fixes each question's index, which AnswerService uses to pick the questions
		// for each score.
		String[] questions={
			getString(R.string.firstQuestion),
			getString(R.string.secondQuestion),
			getString(R.string.thirdQuestion),
			getString(R.string.fourtQuestion),
                        getString(R.string.fifthQuestion),
			getString(R.string.sixthQuestion),
			getString(R.string.seventhQuestion),
                        getString(R.string.eighthQuestion),
			getString(R.string.ninethQuestion),
			getString(R.string.tenthQuestion),
                        getString(R.string.eleventhQuestion),
			getString(R.string.twelvethQuestion),
			getString(R.string.thirteenthQuestion),
                        getString(R.string.fourteenthQuestion),
                        getString(R.string.fifteenthQuestion),
                        getString(R.string.sixteenthQuestion),
                        getString(R.string.seventeenthQuestion),
                        getString(R.string.eightteenthQuestion),
                        getString(R.string.nineteenthQuestion),
                        getString(R.string.twentythQuestion),
                        getString(R.string.twentyfirstQuestion)
		};
		return questions;
	}
	
	private void printActualQuestion() {
	}

	/**
	 * Restores a stored answer for the current question: its box is checked and highlighted, and
	 * Next is enabled.
	 */
	private void testIfQuestionWasAnwered() {
		if(service.getAnswers().size()>actualQuestion){
			service.print();
			answer = service.getAnswers().get(actualQuestion);
			answers[answer].setBackgroundColor(getResources().getColor(R.color.lightBlue));
                        ((CheckBox) answers[answer]).setChecked(true);
			next.setEnabled(true);
			next.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					next();
				}
			});
		}
	}

	/**
	 * answer must go back to -1 so later steps do not act on the box just cleared.
	 */
	private void clearAnswerToNextQuestion() {
		if(answer!=-1){
			answers[answer].setBackgroundColor(getResources().getColor(R.color.white));
                        ((CheckBox) answers[answer]).setChecked(false);
			answer=-1;
		}
	}
	
	/**
	 * The service travels as a Serializable extra under "service", the key ResultActivity reads;
	 * finish removes the questionnaire from the back stack.
	 */
	private void showResult() {
		Intent nextActivity = new Intent(this, ResultActivity.class);
        nextActivity.putExtra("service", service);
        startActivity(nextActivity); 
        finish();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("service", service);
		outState.putInt("answer", answer);
		outState.putInt("question", actualQuestion);
		super.onSaveInstanceState(outState);
	}
	
	private void initView() {
		question = (TextView) findViewById(R.id.question);
		firstAnswer = (CheckBox) findViewById(R.id.firstAnswer);
		secondAnswer = (CheckBox) findViewById(R.id.secondAnswer);
		thirdAnswer = (CheckBox) findViewById(R.id.thirdAnswer);
		fourthAnswer = (CheckBox) findViewById(R.id.fourthnswer);
		back = (Button) findViewById(R.id.backButton);
		next = (Button) findViewById(R.id.nextButton);
		answers = new TextView[]{firstAnswer,secondAnswer,thirdAnswer,fourthAnswer};
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
	}
	
	private void initServices(Bundle savedInstanceState) {
		if(savedInstanceState==null){
			answer=-1;
			actualQuestion=0;
			service = new AnswerService(questions.length);
			back.setEnabled(false);
			next.setEnabled(false);
		}else {
			service = (AnswerService) savedInstanceState.getSerializable("service");
			if(service == null)
				service = new AnswerService(questions.length);
                        
			// A missing question index falls back to question 0, where Back stays disabled.
			actualQuestion= savedInstanceState.getInt("question", -1);
			if(actualQuestion==-1){
				actualQuestion=0;
				back.setEnabled(false);
			}else{
				if(actualQuestion<1){
					back.setEnabled(false);
				}
			}
			answer = savedInstanceState.getInt("answer", -1);
			// A saved choice is shown again and enables Next.
			if(answer!=-1){
				answers[answer].setBackgroundColor(getResources().getColor(R.color.lightBlue));
                                ((CheckBox) answers[answer]).setChecked(true);
                                next.setEnabled(true);
			}else{
				next.setEnabled(false);
			}
		}
	}
	
	private void listenersSetUp() {
		for (int i = 0; i < answers.length; i++) {
			System.out.println(i);
			answers[i].setOnClickListener(new AnswerListener(i));
		}
	}
	
	/**
	 * Each listener holds its box's index, which becomes the answer. Unchecking the previous box
	 * first keeps the four boxes single-choice, and setChecked(true) leaves the clicked box
	 * checked whatever its prior state.
	 */
	private class AnswerListener implements View.OnClickListener{

		int order;
		public AnswerListener(int i) {
			order=i;
		}
		@Override
		public void onClick(View v) {
			if(answer!=-1){
				answers[answer].setBackgroundColor(getResources().getColor(R.color.white));
                                ((CheckBox) answers[answer]).setChecked(false);
			}
			v.setBackgroundColor(getResources().getColor(R.color.lightBlue));
                        ((CheckBox) v).setChecked(true);
			next.setEnabled(true);
			answer = order;
		}
		
	}
}
