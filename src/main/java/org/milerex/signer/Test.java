/*
 * Prints a sample summary of a stopped signing run, with fixed counts.
 */
package org.milerex.signer;

public class Test
{

	public static void main(String[] args)
	{
		String resultMessage;
		// %-100s left-justifies each label in a 100-character field, so the counts after the tab
		// line up in one column.
		resultMessage = String.format("%-100s \n", "Прекратена операция по подписване          ");
		resultMessage += String.format("%-100s \t %d\t\n\n", "Заявени файлове за подписване : ", 33);
		resultMessage += String.format("%-100s \t %d\t\n\n", "Открити файлове за подписване : ", 0);
		resultMessage += String.format("%-100s \t %d\t\n\n", "Успешно преподписани файлове : ", 0);
		System.out.println(resultMessage);
	}

}
