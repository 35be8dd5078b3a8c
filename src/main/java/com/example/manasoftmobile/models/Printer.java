/*
 * codigos and nomes are parallel static lists filled by loadPrinters, so entry i in the dialog
 * maps to printer code i. setContext and loadPrinters must run before any pick. The chosen printer
 * is placed into a command text that is inserted as a new execute row, with the next code and this
 * device's MAC text.
 */
package com.example.manasoftmobile.models;

import android.app.AlertDialog;
import android.content.Context;

import com.example.manasoftmobile.Connect;
import com.example.manasoftmobile.Logger;
import com.example.manasoftmobile.MU;

import java.sql.ResultSet;
import java.util.ArrayList;

// Lets the user pick one of the server's printers and queues the print in `execute` for the desktop system
public class Printer {

	static Context context;
	static ArrayList<String> codigos = new ArrayList<>();
	static ArrayList<String> nomes = new ArrayList<>();

	public static void setContext(Context c) {
		context = c;
	}

	// Selected items go to the production printers, the whole sale to the others
	public static void loadPrinters(boolean producao) {
		// The lists are replaced before the query, so a failed query leaves an empty picker rather
		// than the previous printers.
		codigos = new ArrayList<>();
		nomes = new ArrayList<>();
		try {
			ResultSet rs = Connect.executeQuery("select codigo, nome from impressora where producao = ? order by nome", producao);
			while (rs.next()) {
				codigos.add(rs.getString("codigo"));
				nomes.add(rs.getString("nome"));
			}
			Connect.closeRS(rs);
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	public static void pickPrint(String venda) {
		pick("print|" + venda + "|", "", null);
	}

	public static void pickPrintSelected(String venda, ArrayList<String> posicoes, Runnable depois) {
		// For example, sale 10 with printer 3 gives print|10|3| through pickPrint, and positions 0
		// and 2 give printitems|10|3|0,2 here.
		pick("printitems|" + venda + "|", "|" + String.join(",", posicoes), depois);
	}

	static void pick(String antes, String depoisImpressora, Runnable depois) {
		new AlertDialog.Builder(context).setTitle("Impressora")
				.setItems(nomes.toArray(new String[0]), (dialog, i) -> {
					try {
						Connect.execute("insert into execute values (default, ?, ?, ?, 'null')", Connect.lastAdd("execute"),
								antes + codigos.get(i) + depoisImpressora, MU.getMacAd());
					} catch (Exception e) {
						Logger.log(e);
					}
					// depois runs even when the insert failed.
					if (depois != null) depois.run();
				}).show();
	}
}
