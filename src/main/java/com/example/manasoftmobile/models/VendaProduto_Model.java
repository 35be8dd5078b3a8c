/*
 * Models one product line of a sale or purchase and keeps the estoque column of the produto table
 * in step with it. Lines are read from the vendaproduto table (load, factory) or filled from a
 * produto row found by code, EAN or scale barcode (loadProduto, loadEAN, loadBalanca,
 * updateSearch). save inserts or updates the row and moves stock by the gap between the saved
 * baseline (oldQuantidade, oldProduto) and the current values. It then queues an 'updatevenda' row
 * in the execute table and asks the parent Venda_Model to save its total. Quantity changes and
 * deletions also write XML before/after snapshots to vendaproduto_apagado, and delete waits while
 * an asyncSave holds the shared saving flag.
 */
package com.example.manasoftmobile.models;

import com.example.manasoftmobile.Connect;
import com.example.manasoftmobile.Logger;
import com.example.manasoftmobile.MU;
import com.example.manasoftmobile.Prop;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

public class VendaProduto_Model {
	int chave;
	int codigo;
	double quantidade;
	/**
	 * Quantity as last loaded or saved; save compares it with quantidade to size the stock change
	 * and to decide whether to write an audit row.
	 */
	double oldQuantidade = -1;
	int venda;
	String nome;
	double preco;
	int produto;
	/**
	 * Product as last loaded or saved; -1 marks an instance that has not been loaded yet, which
	 * the load methods test before overwriting it.
	 */
	int oldProduto = -1;
	double total;
	double desconto;
	double acrescimo;
	double descontoporcento;
	double acrescimoporcento;
	boolean compra = false;
	String keywords = "";
	double pago = 0;
	String observacoes = "";
	Date data = null;
	/**
	 * Total as last loaded or saved, written to vendaproduto_apagado as totalantes.
	 */
	double oldTotal = 0;
	// Stock operators: a purchase adds to stock, a sale removes from it
	String addvenda = "+";
	String subvenda = "-";
	/**
	 * Owning sale; it may be null, in which case getXml skips the seller tags and save and delete
	 * skip parent.saveTotal.
	 */
	Venda_Model parent = null;
	double vseg;
	int cfop;
	int ncm;
	/**
	 * XML snapshot taken at load or after the last save; it becomes the 'antes' column of an audit
	 * row, while xmlafter holds the 'depois' side.
	 */
	String xmlbefore = "";
	String xmlafter = "";

	/**
	 * Uses the same Connect.lastAdd call that save makes for a zero codigo; chave stays 0, so save
	 * assigns it on insert.
	 */
	public VendaProduto_Model() {
		codigo = Connect.lastAdd("vendaproduto");
	}
	
	public VendaProduto_Model(
		int chave,
		int codigo,
		double quantidade,
		int venda,
		String nome,
		double preco,
		int produto,
		double total,
		double desconto,
		double acrescimo,
		boolean compra,
		String keywords,
		double pago,
		String obs,
		Date data,
		Double vseg,
		int cfop,
		int ncm,
		double descontoporcento,
		double acrescimoporcento
	) {
		this.chave = chave;
		this.codigo = codigo;
		this.quantidade = quantidade;
		this.oldQuantidade = quantidade;
		this.venda = venda;
		this.nome = nome;
		this.preco = preco;
		this.produto = produto;
		this.oldProduto = produto;
		this.total = total;
		this.desconto = desconto;
		this.acrescimo = acrescimo;
		this.compra = compra;
		this.keywords = keywords;
		// For a purchase the operators swap, so save reverses the old quantity by subtracting it
		// and adds the new one; setCompra applies the same rule.
		if (compra) {
			this.addvenda = "-";
			this.subvenda = "+";
		} else {
			this.addvenda = "+";
			this.subvenda = "-";
		}
		this.pago = pago;
		this.observacoes = obs;
		this.data = data;
		this.vseg = vseg;
		this.cfop = cfop;
		this.ncm = ncm;
		this.descontoporcento = descontoporcento;
		this.acrescimoporcento = acrescimoporcento;
		// getTotal recomputes total as quantidade times preco, so the total argument passed in is
		// replaced here.
		this.oldTotal = getTotal();
		xmlbefore = getXml();
		xmlafter = getXml();
	}
	
	/**
	 * Each vendedor, nomevendedor, userid and user tag sits in its own try block, so a null parent
	 * or a failing device lookup drops only that tag and the rest of the XML is still built.
	 */
	public String getXml() {
		String xml = "<vendaproduto>";
		xml += MU.tag(chave + "", "chave");
		xml += MU.tag(codigo + "", "codigo");
		try {
			xml += MU.tag(parent.getVendedor().getCodigo() + "", "vendedor");
		} catch (Exception e) {
		}
		try {
			xml += MU.tag(parent.getVendedor().getNome() + "", "nomevendedor");
		} catch (Exception e) {
		}
		try {
			xml += MU.tag("ANDROID", "userid");
		} catch (Exception e) {
		}
		try {
			xml += MU.tag(MU.getDeviceName() + "", "user");
		} catch (Exception e) {
		}
		xml += MU.tag(quantidade + "", "quantidade");
		xml += MU.tag(oldQuantidade + "", "oldQuantidade");
		xml += MU.tag(venda + "", "venda");
		xml += MU.tag(MU.lastPassName + "", "passname");
		xml += MU.tag(nome + "", "nome");
		xml += MU.tag(preco + "", "preco");
		xml += MU.tag(produto + "", "produto");
		xml += MU.tag(oldProduto + "", "oldProduto");
		xml += MU.tag(total + "", "total");
		xml += MU.tag(desconto + "", "desconto");
		xml += MU.tag(acrescimo + "", "acrescimo");
		xml += MU.tag(compra + "", "compra");
		xml += MU.tag(keywords + "", "keywords");
		
		// Goes through getData, which sets the current date when data is null, so this line never
		// formats a null date.
		xml += MU.tag(getSqlData() + "", "data");
		
		xml += "</vendaproduto>";
		return xml;
	}
	
	/**
	 * Treats keywords as a comma-separated list and matches whole entries only: for "a,b,c",
	 * hasTag("b") is true through the ",b," test, and hasTag("a") is true through the "a," prefix
	 * test.
	 */
	public boolean hasTag(String tag) {
		return keywords.equals(tag) |
				keywords.startsWith(tag + ",") |
				keywords.endsWith("," + tag) |
				keywords.contains("," + tag + ",");
	}
	
	/**
	 * Reads one vendaproduto row by codigo and resets every baseline (oldQuantidade, oldTotal,
	 * both XML snapshots). If no row matches, the fields are left as they were.
	 */
	public void load(int codigo) {
		String query = "select * from vendaproduto where codigo = " + codigo;
		
		try {
			ResultSet rs = Connect.executeQuery(query);
			if (rs.next()) {
				setChave(rs.getInt("chave"));
				setCodigo(rs.getInt("codigo"));
				setQuantidade(rs.getDouble("quantidade"));
				setOldQuantidade(rs.getDouble("quantidade"));
				setVenda(rs.getInt("venda"));
				setNome(rs.getString("nome"));
				setPreco(rs.getDouble("preco"));
				setProduto(rs.getInt("produto"));
				// Keeps an oldProduto that is already set, so a product change made before the
				// reload is still reversed by the next save.
				setOldProduto(oldProduto == -1? rs.getInt("produto") : oldProduto);
				setTotal(rs.getDouble("total"));
				setDesconto(rs.getDouble("desconto"));
				setAcrescimo(rs.getDouble("acrescimo"));
				setDescontoporcento(rs.getDouble("descontoporcento"));
				setAcrescimoporcento(rs.getDouble("acrescimoporcento"));
				setKeywords(rs.getString("keywords"));
				setPago(rs.getDouble("pago"));
				setObservacoes(rs.getString("observacoes"));
				setData(rs.getDate("data"));
				setVseg(rs.getDouble("vseg"));
				setCfop(rs.getInt("cfop"));
				setNcm(rs.getInt("ncm"));
				// The baselines are taken only after every field is set, so the snapshots match
				// the loaded row.
				oldTotal = getTotal();
				setXmlbefore(getXml());
				setXmlafter(getXml());
			}
			Connect.closeRS(rs);
		} catch (Exception e) {
			Logger.log(e);
		}
	}
	
	/**
	 * Fills the line from a produto row with quantity 1. chave, codigo, venda and the old-value
	 * baselines are left alone.
	 */
	public void loadProduto(int produto) {
		String query = "select * from produto where codigo = " + produto;
		
		try {
			ResultSet rs = Connect.executeQuery(query);
			if (rs.next()) {
				setQuantidade(1);
				rs.getInt("balanca");
				setNome(rs.getString("nome"));
				setPreco(rs.getDouble("preco"));
				setProduto(rs.getInt("codigo"));
				// getTotal has already assigned quantidade times preco, here 1 × preco.
				setTotal(getTotal());
				setDesconto(rs.getDouble("desconto"));
				setAcrescimo(rs.getDouble("acrescimo"));
				setDescontoporcento(rs.getDouble("descontoporcento"));
				setAcrescimoporcento(rs.getDouble("acrescimoporcento"));
				setKeywords(rs.getString("keywords"));
				setPago(0.0);
				setVseg(rs.getDouble("vseg"));
				setCfop(rs.getInt("cfop"));
				setNcm(rs.getInt("ncm"));
				setXmlbefore(getXml());
				setXmlafter(getXml());
			}
			Connect.closeRS(rs);
		} catch (Exception e) {
			Logger.log(e);
		}
	}
	
	/**
	 * Scale barcodes go to loadBalanca. Other codes are looked up by EAN and set up as a new line:
	 * chave and codigo are one past the values Connect reports, and the quantity baseline is 1.
	 */
	public boolean loadEAN(String ean) {
		try {
			if (MU.verifBalanca(ean)) {
				Logger.log("Codbarra balanca");
				return loadBalanca(ean);
			}
			String query = "select * from produto where ean = '" + sqlText(ean) + "'";
			ResultSet rs = Connect.executeQuery(query);
			Logger.log(query);
			if (rs.next()) {
				setChave(Connect.getLastChave("vendaproduto") + 1);
				setCodigo(Connect.getLastCode("vendaproduto") + 1);
				setQuantidade(1);
				rs.getInt("balanca");
				setOldQuantidade(1);
				setNome(rs.getString("nome"));
				setPreco(rs.getDouble("preco"));
				setProduto(rs.getInt("codigo"));
				setOldProduto(oldProduto == -1? rs.getInt("codigo") : oldProduto);
				// With quantity 1 the total equals the unit price.
				setTotal(rs.getDouble("preco"));
				setDesconto(rs.getDouble("desconto"));
				setAcrescimo(rs.getDouble("acrescimo"));
				setDescontoporcento(rs.getDouble("descontoporcento"));
				setAcrescimoporcento(rs.getDouble("acrescimoporcento"));
				setKeywords(rs.getString("keywords"));
				setPago(0.0);
				setVseg(rs.getDouble("vseg"));
				setCfop(rs.getInt("cfop"));
				setNcm(rs.getInt("ncm"));
				oldTotal = getTotal();
				setXmlbefore(getXml());
				setXmlafter(getXml());
				Connect.closeRS(rs);
				return true;
			}
			Connect.closeRS(rs);
		} catch (Exception e) {
			Logger.log(e);
		}
		return false;
	}
	
	/**
	 * Cuts the product code and a value out of a scale barcode, using positions read from
	 * properties. With cstart 1 and cend 5 the code is characters 1 through 4. With vstart 7, vend
	 * 12 and cbbdec 2, a value field "01234" becomes 12.34.
	 */
	public boolean loadBalanca(String ean) {
		try {
			
			int cstart = Integer.parseInt(Prop.getProp("cbbcodinic"));
			int cend = Integer.parseInt(Prop.getProp("cbbcodfim"));
			int vstart = Integer.parseInt(Prop.getProp("cbbvalinic"));
			int vend = Integer.parseInt(Prop.getProp("cbbvalfim"));
			
			int cod = Integer.parseInt(ean.substring(cstart, cend));
			
			Logger.log("cstart-" + cstart);
			Logger.log("cend-" + cend);
			Logger.log("vstart-" + vstart);
			Logger.log("vend-" + vend);
			Logger.log("cod-" + cod);
			
			String query = "select * from produto where codigo = " + cod;
			ResultSet rs = Connect.executeQuery(query);
			if (rs.next()) {
				// Only produto, quantidade, preco, nome and pago are set; chave, codigo, total and
				// the baselines keep their earlier values.
				setProduto(cod);
				String valstr = ean.substring(vstart, vend);
				int dec = Integer.parseInt(Prop.getProp("cbbdec"));
				Double val;
				// Insert the decimal point "dec" digits from the right
				if (dec > 0) {
					val = Double.parseDouble(valstr.substring(0, valstr.length() - dec) + "." + valstr.substring(valstr.length() - dec, valstr.length()));
				} else {
					val = Double.parseDouble(valstr);
				}
				
				// When cbbtipo is "0" the barcode value replaces the price and the quantity stays
				// 1. Otherwise the value becomes the quantity at the catalogue price.
				boolean balstandart = Prop.getProp("cbbtipo").equals("0");
				
				setQuantidade(1);
				setPreco(rs.getDouble("preco"));
				if (balstandart) {
					setPreco(MU.round(val));
				} else {
					setQuantidade(MU.round(val));
				}
				setNome(rs.getString("nome"));
				setPago(0.0);
				Connect.closeRS(rs);
				return true;
			}
			Connect.closeRS(rs);
		} catch (Exception e) {
			// Parse errors from missing properties or short barcodes end up here, and the method
			// returns false.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Resolves a search string to a product, first as an EAN and then as a numeric product code.
	 * "3*123" loads product 123 with quantity 3. An empty string returns false, and so does a
	 * non-numeric code, because the NumberFormatException is caught below.
	 */
	public boolean updateSearch(String data) {
		try {
			Double multiplier = 1.0;
			boolean balanceTest = true;

			if (data.equals("")) return false;
			
			// "<quantity>*<code>" sets the quantity
			if (data.contains("*")) {
				try {
					// If the part before "*" is not a number, the multiplier stays 1.0. "3*" with
					// nothing after it fails on the index below and returns false.
					multiplier = Double.parseDouble(data.split("\\*")[0]);
				} catch (Exception e) {}
				data = data.split("\\*")[1];
				balanceTest = false;
			}
			
			// The scale check still runs on the code part after a "*", and a scale match returns
			// without applying the multiplier.
			if (MU.verifBalanca(data)) {
				return loadBalanca(data);
			}
			
			ResultSet rs = Connect.executeQuery("select * from produto where ean = '" + sqlText(data) + "'");
			
			if (rs.next()) {
				Logger.log("Found from ean " + data);
				setFieldsProduto(rs);
				if (balanceTest) {
					rs.getInt("balanca");
				}
				// Must come after setFieldsProduto, which resets the quantity to 1.
				setQuantidade(multiplier);
				Connect.closeRS(rs);
				return true;
			} else {
				Connect.closeRS(rs);
				rs = Connect.executeQuery("select * from produto where codigo = " + Integer.parseInt(data.trim()));
				Logger.log("Found from codigo " + data);
				if (rs.next()) {
					setFieldsProduto(rs);
					if (balanceTest) {
						rs.getInt("balanca");
					}
					setQuantidade(multiplier);
					Connect.closeRS(rs);
					return true;
				}
				Connect.closeRS(rs);
			}
		} catch (Exception e) {
			Logger.log(e);
		}
		return false;
	}
	
	/**
	 * Adds the current quantidade to the product's estoque, using the value at call time.
	 */
	public void addEstoque() {
		try {
			Logger.log("Adicionando estoque no produto " + this.getProduto());
			Connect.execute("update produto set estoque = estoque + " + this.getQuantidade() + " where codigo = " + this.getProduto());
			Logger.log("Log Estoque...1");
			MU.printStackTrace();
		} catch (Exception e) {
			Logger.log(e);
		}
	}
	
	/**
	 * Subtracts the current quantidade from the product's estoque.
	 */
	public void removeEstoque() {
		try {
			Logger.log("Removendo estoque no produto " + this.getProduto());
			Connect.execute("update produto set estoque = estoque - " + this.getQuantidade() + " where codigo = " + this.getProduto());
			Logger.log("Log Estoque...2");
		} catch (Exception e) {
			Logger.log(e);
		}
	}
	
	/**
	 * Copies catalogue fields from a positioned produto row with quantity 1 and total equal to the
	 * price. The old-value baselines stay as they were.
	 */
	public void setFieldsProduto(ResultSet rs) {
		try {
			setQuantidade(1);
			setNome(rs.getString("nome"));
			setPreco(rs.getDouble("preco"));
			setProduto(rs.getInt("codigo"));
			setTotal(rs.getDouble("preco"));
			setDesconto(rs.getDouble("desconto"));
			setAcrescimo(rs.getDouble("acrescimo"));
			setDescontoporcento(rs.getDouble("descontoporcento"));
			setAcrescimoporcento(rs.getDouble("acrescimoporcento"));
			setKeywords(rs.getString("keywords"));
			setPago(0.0);
			setVseg(rs.getDouble("vseg"));
			setCfop(rs.getInt("cfop"));
			setNcm(rs.getInt("ncm"));
			setXmlbefore(getXml());
			setXmlafter(getXml());
		} catch (Exception e) {
			Logger.log(e);
		}
	}
	
	public static ArrayList factory() {
		return factory("", " order by codigo");
	}
	
	public static ArrayList factory(String query) {
		return factory(query, " order by codigo");
	}

	/**
	 * query is placed right after the table name, so callers pass a where clause (or "" for all
	 * rows) and order is appended after it. If the query fails, the rows already read are returned
	 * and the error is logged.
	 */
	public static ArrayList factory(String query, final String order) {
		ArrayList r = new ArrayList();
		String q = "select * from vendaproduto " + query + " " + order;
		try {
			ResultSet rs = Connect.executeQuery(q);
			while (rs.next()) {
				Logger.log("Next vendaproduto... " + rs.getString("nome"));
				VendaProduto_Model i = new VendaProduto_Model();
				// setCompra comes first so the stock operators match the stored row before
				// anything else is set.
				i.setCompra(rs.getBoolean("compra"));
				i.setChave(rs.getInt("chave"));
				i.setCodigo(rs.getInt("codigo"));
				i.setQuantidade(rs.getDouble("quantidade"));
				i.setOldQuantidade(rs.getDouble("quantidade"));
				i.setVenda(rs.getInt("venda"));
				i.setNome(rs.getString("nome"));
				i.setPreco(rs.getDouble("preco"));
				i.setProduto(rs.getInt("produto"));
				// i is a new instance with oldProduto -1, so this always takes the stored product.
				i.setOldProduto(i.oldProduto == -1? rs.getInt("produto") : i.oldProduto);
				i.setTotal(rs.getDouble("total"));
				i.setDesconto(rs.getDouble("desconto"));
				i.setAcrescimo(rs.getDouble("acrescimo"));
				i.setDescontoporcento(rs.getDouble("descontoporcento"));
				i.setAcrescimoporcento(rs.getDouble("acrescimoporcento"));
				i.setKeywords(rs.getString("keywords"));
				i.setPago(rs.getDouble("pago"));
				i.setObservacoes(rs.getString("observacoes"));
				i.setData(rs.getDate("data"));
				i.setVseg(rs.getDouble("vseg"));
				i.setCfop(rs.getInt("cfop"));
				i.setNcm(rs.getInt("ncm"));
				i.oldTotal = i.getTotal();
				i.setXmlbefore(i.getXml());
				i.setXmlafter(i.getXml());
				r.add(i);
			}
			Connect.closeRS(rs);
		} catch (Exception e) {
			Logger.log(e);
		}

		return r;
	}
	
	/**
	 * Set while asyncSave is inside save. It is volatile so the busy-wait loop in delete, running
	 * on another thread, sees the change.
	 */
	volatile boolean saving = false;
	
	public void asyncSave() {
		new Thread(
			() -> {
				try {
					Logger.log("Starting async save for venda " + getVenda());
					// Locking on this keeps two asyncSave threads on the same line from running
					// save at the same time.
					synchronized (this) {
						saving = true;
						save();
						saving = false;
					}
				} catch (Exception e) {
					Logger.log(e);
				}
			}
		).start();
	}
	
	/**
	 * If a row with this codigo exists, it is updated by chave and stock moves by the difference
	 * from the baseline. Otherwise a new row is inserted and stock moves by the full quantity.
	 * Either way the baselines are reset, so saving twice moves stock only once.
	 */
	public boolean save() {
		// Local copies capture the baseline and current quantity before any field is reset further
		// down.
		double oldQuantidade = this.oldQuantidade;
		double quantidade = this.quantidade;

		if (xmlbefore.equals("")) xmlbefore = getXml();
		if (xmlafter.equals("")) xmlafter = getXml();
		
		if (Connect.exists(codigo + "", "vendaproduto")) {
			try {
				String query = "update vendaproduto set ";
				query += "produto = " + MU.sqlNull(produto) + ",";
				query += " venda = " + MU.sqlNull(venda) + ",";
				query += " quantidade = " + this.quantidade + ",";
				query += " preco = " + preco + ",";
				query += " nome = " + MU.sqlNull(nome) + ",";
				query += " keywords = '" + sqlText(keywords) + "',";
				query += " acrescimo = " + acrescimo + ",";
				query += " desconto = " + desconto + ",";
				query += " acrescimoporcento = " + acrescimoporcento + ",";
				query += " descontoporcento = " + descontoporcento + ",";
				// The stored total is always quantidade times preco, whatever the total field
				// holds.
				query += " total = " + (this.quantidade * preco) + ",";
				query += " keywords = " + MU.sqlNull(keywords) + ",";
				query += " compra = " + (compra ? "1" : "0") + ",";
				query += " pago = " + pago + ",";
				query += " observacoes = '" + sqlText(observacoes) + "',";
				query += " data = '" + MU.sqldate.format(getData()) + "',";
				query += " vseg = " + vseg + ",";
				query += " cfop = " + cfop + ",";
				query += " ncm = " + ncm;
				query += "  where chave = " + chave + " limit 1";
				Logger.log(query);
				Logger.log("Saving vendaproduto " + MU.sqlNull(nome) + "...");
				Connect.execute(query);
				Logger.log("Saving vendaproduto " + MU.sqlNull(nome) + "... Done!");
				// Same product on a sale: estoque + old - new, so old 2 and new 5 gives a net -3.
				// On a purchase the signs swap.
				if (oldProduto == produto) {
					Logger.log("Log Estoque...3");
					Connect.execute("update produto set estoque = estoque " + addvenda +  " " + oldQuantidade + " " + subvenda + " " + quantidade + " where codigo = " + produto);
				} else {
					Logger.log("Log Estoque...4");
					// When the product changed, the old quantity goes back to the old product and
					// the new quantity is taken from the new one, in two separate updates.
					Connect.execute("update produto set estoque = estoque " + addvenda +  " " + oldQuantidade + " where codigo = " + oldProduto);
					Connect.execute("update produto set estoque = estoque " + subvenda +  " " + quantidade + " where codigo = " + produto);
				}

				Connect.execute("insert into execute values (default, " + Connect.lastAdd("execute") + ", 'updatevenda|" + venda + "', '" + MU.getMacAd() + "', 'null')");

				String vendaxml = "";

				try {
					vendaxml = parent.getXmlSimple();
				} catch (Exception e) {
				}
				// An 'alter' audit row is written only when the quantity changed; a change of
				// price or product alone writes none.
				if (this.oldQuantidade != this.quantidade) {
					xmlafter = getXml();
					String insert = "insert into vendaproduto_apagado(venda,natop,antes,depois,totalantes,totaldepois,vendaxml) values(" + getVenda() + ",'alter','" + sqlText(xmlbefore) + "','" + sqlText(xmlafter) + "'," + oldTotal + "," + getTotal() + ",'" + sqlText(vendaxml) + "')";
					Connect.executeAsync(insert);
				}
				// The baselines move to the saved values, so the next save's stock change starts
				// from here.
				oldProduto = produto;
				setXmlbefore(getXml());
				this.oldQuantidade = this.quantidade;
				oldTotal = getTotal();
				if (parent != null) {
					parent.saveTotal();
				}
				return true;
			} catch (Exception e) {
				Logger.log(e);
			}
			return false;
		} else {
			try {
				// Zero keys are assigned here, so instances built without keys (the default
				// constructor, loadBalanca) get a chave before the insert.
				if (chave == 0) chave = Connect.lastAddCh("vendaproduto");
				if (codigo == 0) codigo = Connect.lastAdd("vendaproduto");
				String query = "insert into vendaproduto(chave, codigo, quantidade, venda, nome, preco, produto, total, desconto, acrescimo, descontoporcento, acrescimoporcento, keywords, compra, pago, observacoes, data, vseg, cfop, ncm) values("
					+ chave + ","
					+ codigo + ","
					+ this.quantidade + ","
					+ venda + ","
					+ MU.sqlNull(nome) + ","
					+ preco + ","
					+ MU.sqlNull(produto) + ","
					+ (this.quantidade * preco) + ","
					+ desconto + ","
					+ acrescimo + ","
					+ descontoporcento + ","
					+ acrescimoporcento + ","
					+ MU.sqlNull(keywords) + ","
					+ (compra ? "1" : "0") + ","
					+ pago + ","
					+ "'" + sqlText(observacoes) + "',"
					+ getSqlData() + ","
					+ vseg + "," 
					+ cfop + ","
					+ ncm + ")";

				Logger.log(query);
				// The stock change for the new line runs before the insert statement is executed.
				if (compra) {
					addEstoque();
				} else {
					removeEstoque();
				}
				Logger.log("Log estoque...5");
				oldProduto = produto;
				setXmlbefore(getXml());
				this.oldQuantidade = this.quantidade;
				oldTotal = getTotal();
				Logger.log("Saving vendaproduto " + MU.sqlNull(nome) + "...");
				Connect.execute(query);
				Logger.log("Saving vendaproduto " + MU.sqlNull(nome) + "... Done!");
				Connect.execute("insert into execute values (default, " + Connect.lastAdd("execute") + ", 'updatevenda|" + venda + "', '" + MU.getMacAd() + "', 'null')");

				if (parent != null) {
					parent.saveTotal();
				}

				return true;
			} catch (Exception e) {
				Logger.log(e);
			}

			return false;
		}
	}
	
	public void delete() {
		delete(false);
	}
	
	/**
	 * With temp false, a sale line adds its quantity back to stock and a purchase line subtracts
	 * it; temp true reverses both. The busy-wait first lets a running asyncSave finish.
	 */
	public void delete(boolean temp) {
		try {
			while (saving) {
				Thread.sleep(150);
			}
			if (temp != compra) {
				Logger.log("Log estoque...6");
				removeEstoque();
			} else {
				Logger.log("Log estoque...7");
				addEstoque();
			}
			Connect.execute("delete from vendaproduto where chave = " + chave);
			
			String vendaxml = "";
			
			try {
				vendaxml = parent.getXmlSimple();
			} catch (Exception e) {
			}
			// The 'delete' audit row uses the pre-delete snapshot and total, with an empty
			// 'depois' and a totaldepois of 0.
			String insert = "insert into vendaproduto_apagado(venda,natop,antes,depois,totalantes,totaldepois,vendaxml) values(" + getVenda() + ",'delete','" + sqlText(xmlbefore) + "','',"+ getTotal() +",0,'" + sqlText(vendaxml) + "')";
			Connect.executeAsync(insert);
			Connect.execute("insert into execute values (default, " + Connect.lastAdd("execute") + ", 'updatevenda|" + venda + "', '" + MU.getMacAd() + "', 'null')");
			
			if (parent != null) {
				parent.saveTotal();
			}
			
			// Clearing the keys means a later save on this instance does not find the old row and
			// inserts a new one.
			codigo = 0;
			chave = 0;
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	public int getChave() {
		return chave;
	}

	public void setChave(int chave) {
		this.chave = chave;
	}

	public int getCodigo() {
		return codigo;
	}

	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}
	
	public double getOldQuantidade() {
		return oldQuantidade;
	}

	public void setOldQuantidade(double oldQuantidade) {
		this.oldQuantidade = oldQuantidade;
	}

	public double getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(double quantidade) {
		this.quantidade = quantidade;
	}
	
	/**
	 * Takes a comma as the decimal mark ("1,5" becomes 1.5); unparsable text leaves the quantity
	 * unchanged.
	 */
	public void setQuantidade(String quantidade) {
		try {
			this.quantidade = Double.parseDouble(quantidade.replace(",", "."));
		} catch (Exception e) {
		}
	}

	public int getVenda() {
		return venda;
	}

	public void setVenda(int venda) {
		this.venda = venda;
	}
	
	public int getOldProduto() {
		return oldProduto;
	}

	public void setOldProduto(int oldProduto) {
		this.oldProduto = oldProduto;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getObservacoes() {
		return observacoes;
	}

	public void setObservacoes(String observacoes) {
		this.observacoes = observacoes;
	}
	
	/**
	 * Wraps the formatted date in quotes, ready to be placed straight into SQL.
	 */
	public String getSqlData() {
		return "'" + MU.sqldate.format(getData()) + "'";
	}

	public double getVseg() {
		return vseg;
	}

	public void setVseg(double vseg) {
		this.vseg = vseg;
	}

	/**
	 * A cfop of 0 is filled from the product's group through a subquery and cached in the field;
	 * if no group row matches, it stays 0.
	 */
	public int getCfop() {
		if (cfop == 0) {
			try {
				ResultSet rs = Connect.executeQuery("select cfop from grupoproduto where codigo = (select grupo from produto where codigo = " + produto + ")");
				if (rs.next()) {
					cfop = rs.getInt("cfop");
				}
				Connect.closeRS(rs);
			} catch (Exception e) {
				
			}
		}
		return cfop;
	}

	/**
	 * The group lookup uses produto, so setProduto must run before this setter; every load method
	 * here does that.
	 */
	public void setCfop(int cfop) {
		this.cfop = cfop;
		if (cfop == 0) {
			try {
				ResultSet rs = Connect.executeQuery("select cfop from grupoproduto where codigo = (select grupo from produto where codigo = " + produto + ")");
				if (rs.next()) {
					this.cfop  = rs.getInt("cfop");
				}
				Connect.closeRS(rs);
			} catch (Exception e) {
				
			}
		}
	}
	
		
	/**
	 * Same fallback as getCfop, applied to ncm.
	 */
	public int getNcm() {
		if (ncm == 0) {
			try {
				ResultSet rs = Connect.executeQuery("select ncm from grupoproduto where codigo = (select grupo from produto where codigo = " + produto + ")");
				if (rs.next()) {
					ncm = rs.getInt("ncm");
				}
				Connect.closeRS(rs);
			} catch (Exception e) {
				
			}
		}
		return ncm;
	}

	/**
	 * Depends on produto being set first, like setCfop.
	 */
	public void setNcm(int ncm) {
		this.ncm = ncm;
		if (ncm == 0) {
			try {
				ResultSet rs = Connect.executeQuery("select ncm from grupoproduto where codigo = (select grupo from produto where codigo = " + produto + ")");
				if (rs.next()) {
					this.ncm  = rs.getInt("ncm");
				}
				Connect.closeRS(rs);
			} catch (Exception e) {
				
			}
		}
	}
	
	public String getXmlbefore() {
		return xmlbefore;
	}

	public void setXmlbefore(String xmlbefore) {
		this.xmlbefore = xmlbefore;
	}

	public String getXmlafter() {
		return xmlafter;
	}

	public void setXmlafter(String xmlafter) {
		this.xmlafter = xmlafter;
	}

	public double getOldTotal() {
		return oldTotal;
	}

	public void setOldTotal(double oldTotal) {
		this.oldTotal = oldTotal;
	}

	/**
	 * Lazily sets the current date, so getSqlData and save always have a date to format.
	 */
	public Date getData() {
		if (data == null) data = new Date();
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public double getPreco() {
		return preco;
	}

	/**
	 * Both percentages apply to the base price: preco 10, acrescimoporcento 10 and
	 * descontoporcento 5 give 10 + 1 - 0.5 = 10.5.
	 */
	public double getPrecoCalc() {
		double r = this.preco;
		
		r += (r * acrescimoporcento / 100);
		r -= (preco * descontoporcento / 100);
		
		return r;
	}

	public void setPreco(double preco) {
		this.preco = preco;
	}
	
	public void setPreco(String preco) {
		try {
			this.preco = Double.parseDouble(preco.replace(",", "."));
		} catch (Exception e) {
		}
	}

	public int getProduto() {
		return produto;
	}

	public void setProduto(int produto) {
		try {
			this.produto = produto;
		} catch (Exception e) {
		}
	}
	
	public void setProduto(String produto) {
		try {
			this.produto = Integer.parseInt(produto);
		} catch (Exception e) {
		}
	}

	/**
	 * Recomputes and overwrites the total field, so a value from setTotal lasts only until the
	 * next call.
	 */
	public double getTotal() {
		total = quantidade * preco;
		return total;
	}
	
	/**
	 * Like getTotal, but uses the percentage-adjusted price and also overwrites the total field.
	 */
	public double getTotalCalc() {
		total = quantidade * getPrecoCalc();
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}
	
	public void setTotal(String total) {
		try {
			this.total = Double.parseDouble(total.replace(",", "."));
		} catch (Exception e) {
		}
	}

	public double getDesconto() {
		return desconto;
	}

	public void setDesconto(double desconto) {
		this.desconto = desconto;
	}

	public double getDescontoporcento() {
		return descontoporcento;
	}

	public void setDescontoporcento(double descontoporcento) {
		this.descontoporcento = descontoporcento;
	}

	public double getAcrescimoporcento() {
		return acrescimoporcento;
	}

	public void setAcrescimoporcento(double acrescimoporcento) {
		this.acrescimoporcento = acrescimoporcento;
	}

	public double getAcrescimo() {
		return acrescimo;
	}

	public void setAcrescimo(double acrescimo) {
		this.acrescimo = acrescimo;
	}

	public boolean getCompra() {
		return compra;
	}

	/**
	 * Besides setting the flag, swaps the operators save uses, so it has to be called before any
	 * save whose stock direction depends on it.
	 */
	public void setCompra(boolean compra) {
		this.compra = compra;
		if (compra) {
			addvenda = "-";
			subvenda = "+";
		} else {
			addvenda = "+";
			subvenda = "-";
		}
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public double getPago() {
		return pago;
	}

	public void setPago(Double pago) {
		this.pago = pago;
	}

	public Venda_Model getParent() {
		return parent;
	}

	public void setParent(Venda_Model parent) {
		this.parent = parent;
	}
	
	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
	 * doubled again: "it's" becomes "it\'s". A null string becomes the text "null".
	 */
	private static String sqlText(String s) {
		return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Writes the new paid amount straight to the row by chave, without going through save;
	 * database errors are ignored.
	 */
	public void updatePago(Double pago) {
		this.pago = pago;
		try {
			Connect.execute("update vendaproduto set pago = " + pago + " where chave = " + chave);
		} catch (Exception e) {
			}
	}
}
