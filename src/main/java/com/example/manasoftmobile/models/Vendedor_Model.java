/*
 * An immutable seller code and name, built by Venda_Model.loadVendedor from a vendedor row.
 */
package com.example.manasoftmobile.models;

public class Vendedor_Model {
	int codigo;
	String nome;

	public Vendedor_Model(int codigo, String nome) {
		this.codigo = codigo;
		this.nome = nome;
	}

	public int getCodigo() {
		return codigo;
	}

	public String getNome() {
		return nome;
	}
}
