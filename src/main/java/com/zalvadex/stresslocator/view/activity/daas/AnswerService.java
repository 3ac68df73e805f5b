/*
 * Collects one answer per question index and turns them into three scores. It is Serializable so
 * the questionnaire can pass it through an Intent extra or a saved Bundle.
 */
package com.zalvadex.stresslocator.view.activity.daas;

import java.io.Serializable;
import java.util.ArrayList;

public class AnswerService implements Serializable {

        private ArrayList<Integer> answers;

        

        public AnswerService(int questions) {
		this.answers = new ArrayList<Integer>(questions);
	}
	
	/**
	 * An answer past the end is appended rather than put at index question, so answers must arrive
	 * in question order; an earlier index is overwritten.
	 */
	public void setAnswer(int question, int answer){
            if( answers.size()<=question)
                this.answers.add(answer);
            else
			this.answers.set(question, answer);
	}


	public ArrayList<Integer> getAnswers() {
		return answers;
	}


	public void setAnswers(ArrayList<Integer> answers) {
		this.answers = answers;
	}

	@Override
	public String toString() {
		String string = "";
		for (int i = 0; i < answers.size(); i++) {
			string += i+" "+String.valueOf(answers.get(i)) + ", ";
		}
		return string;
	}
	
	public void print(){
		System.out.println(this.toString());
	}
	
	/**
	 * Sums seven fixed answers and doubles them; each score needs at least 21 answers. With
	 * answers from 0 to 3 the result ranges from 0 to 7 * 3 * 2 = 42.
	 */
	public int depression(){
		int depression = answers.get(2) + answers.get(4) + answers.get(9) + answers.get(12) + answers.get(15)+ answers.get(16);
                depression += answers.get(20);
                depression *= 2;
                return depression;
	}
	
        public int anxiety(){
		int anxiety = answers.get(1) + answers.get(3) + answers.get(6) + answers.get(8) + answers.get(14)+ answers.get(18);
                anxiety += answers.get(19);
                anxiety *= 2;
                return anxiety;
	}
	
        public int stress(){
		int stress = answers.get(0) + answers.get(5) + answers.get(7) + answers.get(10) + answers.get(11)+ answers.get(13);
                stress += answers.get(17);
                stress *= 2;
                return stress;
	}
}
