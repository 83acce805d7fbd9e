/*
 * Reads a short-prefixed count of product records from a ByteReader and installs them as the
 * global product list.
 */
package mojo.iap;

import mojo.ByteReader;
import mojo.PooledNode;

public final class ProductListParser extends PooledNode
{
	@Override public final void read(ByteReader in)
	{
		int numProducts = in.readShort();
		Product[] products = new Product[numProducts];
		for (int i = 0; i != products.length; ++i)
		{
			Product product = new Product();
			product.index = (byte)i;
			product.type = (byte)in.readByte();
			product.id = in.readLatin1String();
			product.title = in.readLatin1String();
			// store SKU defaults to the product id
			product.sku = in.readBit() ? in.readLatin1String() : product.id;

			products[i] = product;
		}
		// The list is installed only after every record has been read, so an exception partway
		// through leaves the previous list in place.
		Product.all = products;
	}
}
