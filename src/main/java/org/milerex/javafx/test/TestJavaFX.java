/*
 * Starts the JavaFX application: the settings language selects a localized message bundle, the
 * FXML loader resolves text from it while building the main BorderPane layout, and the stage shows
 * it with three icon sizes.
 */
package org.milerex.javafx.test;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.milerex.javafx.settings.AppSettings;

public class TestJavaFX extends Application {

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		// Locale lowercases the language, so BG looks up bundle languages/App_bg.
		ResourceBundle messages = ResourceBundle.getBundle("languages/App", new Locale(AppSettings.getInstance().getLanguage()));
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/org/milerex/javafx/Main.fxml"), messages);
		// Main.fxml's root element must be a BorderPane, or this assignment fails.
		BorderPane root = loader.load();
		Scene scene = new Scene(root);
		primaryStage.getIcons().addAll(new Image(getClass().getResourceAsStream("/org/milerex/resource/ProgramIcon16x16.jpg")),
		        new Image(getClass().getResourceAsStream("/org/milerex/resource/ProgramIcon32x32.jpg")),
		        new Image(getClass().getResourceAsStream("/org/milerex/resource/ProgramIcon64x64.jpg")));
		primaryStage.setScene(scene);
		primaryStage.show();
	}
}
